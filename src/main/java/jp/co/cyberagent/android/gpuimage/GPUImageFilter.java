/*
 * Wraps one vertex and fragment shader pair as a GL program that draws a single textured quad.
 * Subclasses hook in at three points: onInit to look up their own uniform locations,
 * onOutputSizeChanged to derive size-dependent values, and onDrawArraysPre to bind extra textures.
 * mRunOnDraw is the only state shared across threads. Callers append to it under its lock, and
 * onDraw drains it on the GL thread right after glUseProgram.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One GL program over one input texture. A renderer calls init() and onOutputSizeChanged() on the
 * GL thread, then onDraw() for each frame. Uniform values set through setFloat and setPoint are
 * queued and applied at the start of the next draw, so they may be set from any thread.
 */
public class GPUImageFilter {

    /**
     * Passes position through unchanged and hands the xy of inputTextureCoordinate to the fragment
     * stage as textureCoordinate. A fragment shader paired with it must use these names and a
     * sampler called inputImageTexture, because onInit looks them up by name.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    /**
     * Pending GL calls run in insertion order, so when the same location is set twice before a
     * draw, the later value wins.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    private int mGLProgId;
    private int mGLAttribPosition;
    private int mGLUniformTexture;
    private int mGLAttribTextureCoordinate;
    /**
     * Both stay zero until the first onOutputSizeChanged.
     */
    protected int mOutputWidth;
    protected int mOutputHeight;

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Final so that subclasses extend onInit and onInitialized instead; onInitialized runs second,
     * when the program and all locations already exist.
     */
    public final void init() {
        onInit();
        onInitialized();
    }

    public void onInit() {
        mGLProgId = GLES20.glCreateProgram();
        GLES20.glAttachShader(mGLProgId, loadShader(GLES20.GL_VERTEX_SHADER, mVertexShader));
        GLES20.glAttachShader(mGLProgId, loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader));
        GLES20.glLinkProgram(mGLProgId);
        // Locations are queried only after glLinkProgram because linking is what assigns them.
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    public void onInitialized() {
    }

    /**
     * Creates, sources and compiles a shader of the given type and returns its GL name for
     * glAttachShader.
     */
    private static int loadShader(final int type, final String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Draws the quad given by cube, sampling textureId at the texture coordinates, into the
     * framebuffer that is bound.
     */
    public void onDraw(final int textureId, final FloatBuffer cube, final FloatBuffer texture) {
        // glUniform calls act on the current program, so the queue is drained only after this
        // filter's program is made current; otherwise the values would land on whichever program
        // was used last.
        GLES20.glUseProgram(mGLProgId);
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first;
        // with 2 floats per vertex and 4 vertices, cube and texture each need 8 floats.
        cube.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        texture.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // The input always goes on unit 0; onDrawArraysPre may bind further units, as the two-pass
        // subclass does with unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mGLUniformTexture, 0);
        onDrawArraysPre();
        // Four vertices as a triangle strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
    }

    /** Binds what a subclass's program needs beside the input texture, just before the draw. */
    protected void onDrawArraysPre() {
    }

    public int getProgram() {
        return mGLProgId;
    }

    /**
     * The location must come from this filter's program; the value is captured now but reaches the
     * GPU only at the next onDraw.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * point.x and point.y are read at call time, so later changes to the PointF do not affect the
     * queued call.
     */
    protected void setPoint(final int location, final PointF point) {
        setPoint(location, point.x, point.y);
    }

    protected void setPoint(final int location, final float x, final float y) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2f(location, x, y);
            }
        });
    }

    /**
     * May be called from any thread; the runnable runs on the GL thread at the next onDraw, with
     * this program current.
     */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }
}
