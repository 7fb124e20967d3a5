/*
 * Moves texture coordinates inside a circle around a centre so the image looks pinched or bulged
 * there, while fragments outside are copied unchanged. The constructor stores radius, aspect
 * ratio, scale and centre. onInit looks up the uniform locations, and onInitialized passes the
 * stored values through the setters. The public setters can then change radius, scale and centre
 * later.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

public class GPUImagePinchDistortionFilter extends GPUImageFilter {

    /**
     * Worked case with radius 0.25, scale 0.5, centre (0.5, 0.5) and aspect 0.5, for a fragment at
     * (0.6, 0.5). Adjusted y = 0.5*0.5 + 0.5 - 0.25 = 0.5, so dist = 0.1. Then percent = 1 + (0.15
     * / 0.25) * 0.5 = 1.3, and the sample x = 0.5 + 0.1*1.3 = 0.63. At dist = radius, percent is
     * 1, so the circle's edge meets the unchanged area with no seam.
     */
    public static final String BULGE_FRAGMENT_SHADER = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform vec2 u_Center;\n" +
            "uniform float u_Radius;\n" +
            "uniform float u_DistortionAmount;\n" +
            "uniform float u_AspectRatio;\n" +
            "void main(){\n" +
            "   highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * u_AspectRatio + 0.5 - 0.5 * u_AspectRatio));\n" +
            "   highp float dist = distance(u_Center, textureCoordinateToUse);\n" +
            "   textureCoordinateToUse = textureCoordinate;\n" +
            "   if (dist < u_Radius) {\n" +
            "     textureCoordinateToUse -= u_Center;\n" +
            "     highp float percent = 1.0 + (u_Radius - dist) / u_Radius * u_DistortionAmount;\n" +
            "     textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
            "     textureCoordinateToUse += u_Center;\n" +
            "   }\n" +
            "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
            "}\n";

    protected static final String VARYING_TEXCOORD = "textureCoordinate";
    protected static final String UNIFORM_TEXTURE0 = "inputImageTexture";
    protected static final String UNIFORM_CENTER = "u_Center";
    protected static final String UNIFORM_RADIUS = "u_Radius";
    protected static final String UNIFORM_DISTORTION_AMOUNT = "u_DistortionAmount";
    protected static final String UNIFORM_ASPECT_RATIO = "u_AspectRatio";

    private PointF mCenter;         // 中心顶点坐标
    private float mRadius;          // 影像变形区域半径
    private float mScale;		    // 变形程度

    /**
     * Uniform locations, filled in onInit and used by the setters.
     */
    private int mCenterLocation;
    private int mRadiusLocation;
    private int mScaleLocation;

    /**
     * Supplied by the caller rather than derived from the output size; it only stretches y for the
     * distance test.
     */
    private float mAspectRatio;
    private int mAspectRatioLocation;

    public GPUImagePinchDistortionFilter() {
        // The defaults are a radius of 0.25, aspect ratio 0.5 and scale 0.5, centred in the image.
        this(0.25f, 0.5f, 0.5f, new PointF(0.5f, 0.5f));
    }

    /**
     * The arguments come in the order radius, aspect ratio, scale, centre, which differs from the
     * order the fields are stored.
     */
    public GPUImagePinchDistortionFilter(final float radius, final float aspectRatio, final float scale, final PointF center) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                BULGE_FRAGMENT_SHADER);
        mRadius = radius;
        mScale = scale;
        mCenter = center;
        mAspectRatio = aspectRatio;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Runs after super.onInit so that getProgram() refers to the program the superclass set
        // up.
        mScaleLocation = GLES20.glGetUniformLocation(getProgram(), UNIFORM_DISTORTION_AMOUNT);
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), UNIFORM_RADIUS);
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), UNIFORM_CENTER);
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), UNIFORM_ASPECT_RATIO);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Each setter both stores its field and uploads it, so values given to the constructor
        // reach the shader here.
        setRadius(mRadius);
        setScale(mScale);
        setCenter(mCenter);
        setAspectRatio(mAspectRatio);
    }

    /**
     * This setter is private, so the aspect ratio can only be set through the constructor.
     */
    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, aspectRatio);
    }

    public void setRadius(final float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, mRadius);
    }

    /**
     * The scale feeds u_DistortionAmount; at 0, percent is 1 everywhere and the image is
     * unchanged.
     */
    public void setScale(final float scale) {
        mScale = scale;
        setFloat(mScaleLocation, mScale);
    }

    /**
     * The centre is in texture coordinates. The shader compares it with the aspect-adjusted
     * coordinate when measuring distance, but scales the raw coordinate around it.
     */
    public void setCenter(final PointF center) {
        mCenter = center;
        setPoint(mCenterLocation, mCenter);
    }

}
