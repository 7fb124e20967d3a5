/*
 * Runs the filters without a GPU: Robolectric replaces GLES20 with RecordingGLES20, which hands
 * out ids, maps uniform locations back to names and snapshots each glDrawArrays. The helper draw()
 * follows a renderer's call order, init then a 200 x 100 size then one onDraw of texture 7. The
 * tests compare the recorded uniforms with each filter's arguments and setters, and check which
 * texture each pass reads and fills.
 */
package jp.co.cyberagent.android.gpuimage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPUImageFiltersTest.RecordingGLES20.class)
public class GPUImageFiltersTest {

    /** Records the uniforms that reach the GPU, by name, and what each draw reads and fills. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 {
        /**
         * A location is the 1-based index of its name in this list, so location - 1 maps it back;
         * a name looked up twice gets two locations that both resolve to it.
         */
        static final List<String> names = new ArrayList<String>();
        static final Map<String, List<Float>> uniforms = new HashMap<String, List<Float>>();
        static final List<Map<String, Integer>> draws = new ArrayList<Map<String, Integer>>();
        /**
         * Maps sampler name to texture unit; it is cleared on glUseProgram, so each draw sees only
         * the samplers set since its own program became current.
         */
        static final Map<String, Integer> samplers = new HashMap<String, Integer>();
        /**
         * Maps texture unit to the texture bound there; glActiveTexture(GL_TEXTURE0) selects unit
         * 0.
         */
        static final Map<Integer, Integer> bound = new HashMap<Integer, Integer>();
        /**
         * Maps framebuffer to the texture attached as its colour target.
         */
        static final Map<Integer, Integer> attached = new HashMap<Integer, Integer>();
        /**
         * One counter serves programs, shaders, textures and framebuffers, so no two ids collide,
         * and it starts from 0, so it never hands out 0, which stands for the default framebuffer.
         */
        static int ids, program, unit, framebuffer;

        @Implementation protected static int glCreateProgram() { return ++ids; }
        @Implementation protected static int glCreateShader(int type) { return ++ids; }
        @Implementation protected static void glGenTextures(int n, int[] textures, int offset) { textures[offset] = ++ids; }
        @Implementation protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) { framebuffers[offset] = ++ids; }
        @Implementation protected static int glGetUniformLocation(int program, String name) {
            names.add(name);
            return names.size();
        }
        @Implementation protected static void glUniform1f(int location, float x) { uniforms.put(names.get(location - 1), asList(x)); }
        @Implementation protected static void glUniform2f(int location, float x, float y) { uniforms.put(names.get(location - 1), asList(x, y)); }
        @Implementation protected static void glUniform1i(int location, int x) { samplers.put(names.get(location - 1), x); }
        @Implementation protected static void glUseProgram(int id) {
            program = id;
            samplers.clear();
        }
        @Implementation protected static void glActiveTexture(int texture) { unit = texture - GLES20.GL_TEXTURE0; }
        @Implementation protected static void glBindTexture(int target, int texture) { bound.put(unit, texture); }
        @Implementation protected static void glBindFramebuffer(int target, int id) { framebuffer = id; }
        @Implementation protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
            attached.put(framebuffer, texture);
        }
        @Implementation protected static void glDrawArrays(int mode, int first, int count) {
            Map<String, Integer> draw = new HashMap<String, Integer>();
            draw.put("program", program);
            // 0 means the draw went to the default framebuffer; otherwise the value is the texture
            // it filled, which lets a test match one pass's output with the next pass's input.
            draw.put("into", framebuffer == 0 ? 0 : attached.get(framebuffer));
            for (Map.Entry<String, Integer> sampler : samplers.entrySet()) {
                // Resolves each sampler's unit to the texture bound there at draw time.
                draw.put(sampler.getKey(), bound.get(sampler.getValue()));
            }
            draws.add(draw);
        }
    }

    /**
     * Heap buffers are enough because the shadow never reads vertex data.
     */
    private static final FloatBuffer CUBE = FloatBuffer.allocate(8);
    private static final FloatBuffer TEXTURE = FloatBuffer.allocate(8);

    @Before
    public void setUp() {
        // Only uniforms and draws are cleared; ids and names keep growing across tests, which
        // works because locations are always resolved through names.
        RecordingGLES20.uniforms.clear();
        RecordingGLES20.draws.clear();
    }

    private static List<Float> uniform(String name) {
        return RecordingGLES20.uniforms.get(name);
    }

    private static void draw(GPUImageFilter filter) {
        filter.init();
        // Width and height differ, so x and y values derived from the size can be told apart.
        filter.onOutputSizeChanged(200, 100);
        filter.onDraw(7, CUBE, TEXTURE);
    }

    @Test
    public void pinchDistortionDrawsWithItsValues() {
        draw(new GPUImagePinchDistortionFilter());
        assertEquals(asList(0.25f), uniform("u_Radius"));
        assertEquals(asList(0.5f), uniform("u_DistortionAmount"));
        assertEquals(asList(0.5f, 0.5f), uniform("u_Center"));
        assertEquals(asList(0.5f), uniform("u_AspectRatio"));

        GPUImagePinchDistortionFilter filter = new GPUImagePinchDistortionFilter(0.3f, 0.75f, -0.4f, new PointF(0.2f, 0.6f));
        draw(filter);
        assertEquals(asList(0.3f), uniform("u_Radius"));
        assertEquals(asList(-0.4f), uniform("u_DistortionAmount"));
        assertEquals(asList(0.2f, 0.6f), uniform("u_Center"));
        assertEquals(asList(0.75f), uniform("u_AspectRatio"));
        // Index 1 is the second filter's draw, showing input texture 7 reached its
        // inputImageTexture sampler.
        assertEquals(7, (int) RecordingGLES20.draws.get(1).get("inputImageTexture"));

        filter.setRadius(0.1f);
        filter.setScale(0.9f);
        filter.setCenter(new PointF(0.7f, 0.8f));
        // The setters only queue their calls, so the old value stays until the next onDraw applies
        // them.
        assertEquals(asList(0.3f), uniform("u_Radius"));
        filter.onDraw(7, CUBE, TEXTURE);
        assertEquals(asList(0.1f), uniform("u_Radius"));
        assertEquals(asList(0.9f), uniform("u_DistortionAmount"));
        assertEquals(asList(0.7f, 0.8f), uniform("u_Center"));
    }

    @Test
    public void positionBlurMixesTheBlurPassWithTheOriginal() {
        draw(new GPUImageGaussianPositionBlurFilter(2f, 0.75f, new PointF(0.4f, 0.6f), 0.3f, 0.1f));
        // One draw per pass: the blur pass, then the pass that mixes its result with the original.
        assertEquals(2, RecordingGLES20.draws.size());
        Map<String, Integer> blur = RecordingGLES20.draws.get(0);
        Map<String, Integer> mix = RecordingGLES20.draws.get(1);
        assertEquals(7, (int) blur.get("inputImageTexture"));
        assertNotEquals(0, (int) blur.get("into"));
        assertNotEquals(blur.get("program"), mix.get("program"));
        // The blur pass's output texture is the mix pass's input, while u_Texture1 reads the
        // original texture 7 on the screen-bound draw.
        assertEquals(blur.get("into"), mix.get("inputImageTexture"));
        assertEquals(7, (int) mix.get("u_Texture1"));
        assertEquals(0, (int) mix.get("into"));

        // A blur size of 2 at 200 x 100 is 0.01 by 0.02 in texture units.
        assertEquals(asList(2f / 200, 2f / 100), uniform("u_TexelStep"));
        assertEquals(asList(0.1f), uniform("u_BlurSize"));
        assertEquals(asList(0.75f), uniform("u_AspectRatio"));
        assertEquals(asList(0.3f), uniform("u_ExcludeCircleRadius"));
        assertEquals(asList(0.4f, 0.6f), uniform("u_ExcludeCirclePoint"));
    }
}
