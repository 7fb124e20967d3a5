package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Two passes: the first filter draws the input into a texture of the output size; then this
 * filter's program draws with inputImageTexture = that texture and u_Texture1 = the original input.
 */
public class GPUImageTwoPassTextureSamplingFilter extends GPUImageFilter {

    // The first pass copies the input into its texture unflipped, so both samplers of the second
    // pass read the same image point at the same coordinate.
    private static final FloatBuffer FULL_CUBE = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer FULL_TEXTURE = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private final GPUImageFilter mFirstFilter;
    private final int[] mFrameBuffer = new int[1];
    private final int[] mFrameBufferTexture = new int[1];
    private int mTexture1Location;
    private int mOriginalTexture;

    public GPUImageTwoPassTextureSamplingFilter(final GPUImageFilter firstFilter,
            final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        mFirstFilter = firstFilter;
    }

    private static FloatBuffer floatBuffer(final float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void onInit() {
        super.onInit();
        mFirstFilter.init();
        mTexture1Location = GLES20.glGetUniformLocation(getProgram(), "u_Texture1");
    }

    /** Looks up the second pass's own uniforms; a subclass calls it on init and on every size change. */
    protected void initTexelOffsets() {
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        mFirstFilter.onOutputSizeChanged(width, height);
        if (mFrameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mFrameBufferTexture, 0);
        }
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glGenTextures(1, mFrameBufferTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTexture[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cube, final FloatBuffer texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        mFirstFilter.onDraw(textureId, FULL_CUBE, FULL_TEXTURE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mOriginalTexture = textureId;
        super.onDraw(mFrameBufferTexture[0], cube, texture);
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOriginalTexture);
        GLES20.glUniform1i(mTexture1Location, 1);
    }
}
