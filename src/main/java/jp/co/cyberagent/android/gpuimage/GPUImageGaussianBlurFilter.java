/*
 * Pairs the pass-through vertex shader with a blur fragment shader and feeds that shader's one
 * extra uniform from the constructor's blurSize and the output size.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * A Gaussian blur over a 9 x 9 grid of samples, blurSize texels apart, weighted with a standard
 * deviation of two samples: the spread grows with blurSize.
 */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {

    /**
     * The sum is divided by total, so the weights add up to 1 and brightness is kept; for example
     * the centre sample weighs 1 while the corner at (4,4) weighs exp(-4), about 0.018.
     */
    public static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform vec2 u_TexelStep;\n" +
            "void main(){\n" +
            "   vec4 sum = vec4(0.0);\n" +
            "   float total = 0.0;\n" +
            "   for (int x = -4; x <= 4; x++) {\n" +
            "     for (int y = -4; y <= 4; y++) {\n" +
            "       float weight = exp(-float(x * x + y * y) / 8.0);\n" +
            "       sum += weight * texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * u_TexelStep);\n" +
            "       total += weight;\n" +
            "     }\n" +
            "   }\n" +
            "   gl_FragColor = sum / total;\n" +
            "}\n";

    private final float mBlurSize;
    private int mTexelStepLocation;

    public GPUImageGaussianBlurFilter(final float blurSize) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mBlurSize = blurSize;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The lookup comes after super.onInit because the program exists only once that has run.
        mTexelStepLocation = GLES20.glGetUniformLocation(getProgram(), "u_TexelStep");
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Turns a pixel distance into texture units: blurSize 2 at 200 x 100 gives a step of
        // (0.01, 0.02). The value is queued and applied at the next draw.
        setPoint(mTexelStepLocation, mBlurSize / width, mBlurSize / height);
    }
}
