/*
 * Blurs an image everywhere except inside a circle, with a soft edge between the two regions. The
 * constructor passes a GPUImageGaussianBlurFilter, built with the first blur size, to the two-pass
 * superclass. The fragment shader treats inputImageTexture as the blurred color and u_Texture1 as
 * the sharp color, and mixes them by distance from the circle centre. onInit and
 * onOutputSizeChanged look up the uniform locations, and onInitialized uploads the stored values.
 * The circle and edge can therefore only be set through the constructor.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

public class GPUImageGaussianPositionBlurFilter extends
		GPUImageTwoPassTextureSamplingFilter {

    // Mixes the sharp and the blurred texture by the distance from the excluded circle.
    public static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D u_Texture1;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform float u_BlurSize;\n" +
            "uniform float u_AspectRatio;\n" +
            "uniform vec2 u_ExcludeCirclePoint;\n" +
            "uniform float u_ExcludeCircleRadius;\n" +
            "void main(){\n" +
            "   vec4 blurredImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   vec4 sharpImageColor = texture2D(u_Texture1, textureCoordinate);\n" +
            "   vec2 texCoordAfterAspect = vec2(textureCoordinate.x, textureCoordinate.y * u_AspectRatio + 0.5 - 0.5 * u_AspectRatio);\n" +
            "   float distanceFromCenter = distance(u_ExcludeCirclePoint, texCoordAfterAspect);\n" +
            "   gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(u_ExcludeCircleRadius - u_BlurSize, u_ExcludeCircleRadius, distanceFromCenter));\n" +
            "}\n";

    /**
     * Each name must match the shader text exactly; an unmatched name yields location -1, and GL
     * ignores uniform writes to -1.
     */
    protected static final String VARYING_TEXCOORD = "textureCoordinate";
    protected static final String UNIFORM_TEXTUREBASE = "u_Texture";
    protected static final String UNIFORM_TEXTURE0 = "inputImageTexture";
    protected static final String UNIFORM_BLUR_SIZE = "u_BlurSize";
    protected static final String UNIFORM_ASPECT_RATIO = "u_AspectRatio";
    protected static final String UNIFORM_EXCLUDE_CIRCLE_POINT = "u_ExcludeCirclePoint";
    protected static final String UNIFORM_EXCLUDE_CIRCLE_RADIUS = "u_ExcludeCircleRadius";

    /**
     * In the shader, y is scaled about 0.5 by the aspect ratio so the circle stays round. With
     * ratio 0.75, y = 0 maps to 0.125 and y = 1 to 0.875. smoothstep(radius - blurSize, radius, d)
     * gives the blend. With radius 0.3 and blurSize 0.1, d <= 0.2 takes sharpImageColor, d =
     * 0.25 a half mix, and d >= 0.3 blurredImageColor.
     */
    private float blurSize;
    private float aspectRatio;
    /**
     * The centre is in texture coordinates, compared against the aspect-adjusted y from the
     * shader.
     */
    private PointF excludedCirclePoint;
    /**
     * The radius is in the same units as the centre, and blurSize is subtracted from it to find
     * where the soft edge starts.
     */
    private float excludedCircleRadius;

    /**
     * These are uniform locations in the linked program, so they are valid only after
     * initTexelOffsets has run.
     */
    private int blurSizeHandle;
    private int aspectRatioHandle;
    private int excludedCirclePointHandle;
    private int excludedCircleRadiusHandle;

	/**
	 * origionBlurSize sets the strength of the inner Gaussian blur, while excludedBlurSize becomes
	 * blurSize, the width of the soft edge. aspectRatio is taken as given and is not computed from
	 * the output size.
	 */
	public GPUImageGaussianPositionBlurFilter(
			final float origionBlurSize, final float aspectRatio,
			final PointF excludedCirclePoint, final float excludedCircleRadius,
			final float excludedBlurSize) {
		// The vertex shader passes position and texture coordinates through unchanged.
		super(
				new GPUImageGaussianBlurFilter(origionBlurSize),
				"attribute vec4 position;\n" +
				"attribute vec4 inputTextureCoordinate;\n" +
				" \n" +
				"varying vec2 textureCoordinate;\n" +
				" \n" +
				"void main()\n" +
				"{\n" +
				"    gl_Position = position;\n" +
				"    textureCoordinate = inputTextureCoordinate.xy;\n" +
				"}",
				FRAGMENT_SHADER);

		this.blurSize = excludedBlurSize;
		this.aspectRatio = aspectRatio;
		this.excludedCirclePoint = excludedCirclePoint;
		this.excludedCircleRadius = excludedCircleRadius;
	}

	@Override
	public void onInit() {
		super.onInit();
		// Runs after super.onInit so that getProgram() refers to the program the superclass set
		// up.
		initTexelOffsets();
	}

	@Override
	protected void initTexelOffsets() {
		// This override looks up the four uniforms of this shader. It runs from both onInit and
		// onOutputSizeChanged, so the lookups repeat on every size change.
		this.blurSizeHandle = GLES20.glGetUniformLocation(getProgram(), UNIFORM_BLUR_SIZE);
		this.aspectRatioHandle = GLES20.glGetUniformLocation(getProgram(), UNIFORM_ASPECT_RATIO);
		this.excludedCirclePointHandle = GLES20.glGetUniformLocation(getProgram(), UNIFORM_EXCLUDE_CIRCLE_POINT);
		this.excludedCircleRadiusHandle = GLES20.glGetUniformLocation(getProgram(), UNIFORM_EXCLUDE_CIRCLE_RADIUS);
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		// Only the locations are refreshed here; the values are uploaded in onInitialized.
		initTexelOffsets();
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		setFloat(this.blurSizeHandle, this.blurSize);
		setFloat(this.aspectRatioHandle, this.aspectRatio);
		setFloat(this.excludedCircleRadiusHandle, this.excludedCircleRadius);
		// excludedCirclePoint must be non-null by this point, or reading x throws.
		setPoint(this.excludedCirclePointHandle, this.excludedCirclePoint.x,
				this.excludedCirclePoint.y);
	}
}
