package com.elnezo.gbd.client.viewer.effects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.elnezo.gain.client.gdx.GainActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fading copy of a goblin's actor, centred on this actor's position. The source is drawn
 * twice: in its own colours with the colour weight as alpha, then as a white silhouette with
 * the white weight as alpha. Both are also multiplied by this actor's alpha.
 */
public class GhostCopy extends Actor {
    private static final Logger logger = LoggerFactory.getLogger(GhostCopy.class.getSimpleName());

    // sprite batch shader that keeps the texture's alpha and paints it white
    private static final String VERTEX =
        "attribute vec4 a_position;\n"
        + "attribute vec4 a_color;\n"
        + "attribute vec2 a_texCoord0;\n"
        + "uniform mat4 u_projTrans;\n"
        + "varying float v_alpha;\n"
        + "varying vec2 v_texCoords;\n"
        + "void main() {\n"
        + "  v_alpha = a_color.a * (255.0 / 254.0);\n"
        + "  v_texCoords = a_texCoord0;\n"
        + "  gl_Position = u_projTrans * a_position;\n"
        + "}\n";

    /**
     * Only the alpha of the texture and of the vertex reaches the output, so every visible pixel
     * comes out white.
     */
    private static final String FRAGMENT =
        "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
        + "varying float v_alpha;\n"
        + "varying vec2 v_texCoords;\n"
        + "uniform sampler2D u_texture;\n"
        + "void main() {\n"
        + "  gl_FragColor = vec4(1.0, 1.0, 1.0, v_alpha * texture2D(u_texture, v_texCoords).a);\n"
        + "}\n";

    /**
     * The shader is compiled on the first white draw and shared by all copies. A failed compile is
     * remembered so it is not retried every frame.
     */
    private static ShaderProgram whiteShader;
    private static boolean whiteShaderFailed;

    private final GainActor source;
    /**
     * These defaults make a new copy look like the source, with no white.
     */
    private float colorWeight = 1f;
    private float whiteWeight = 0f;
    private final Vector2 at = new Vector2();

    public GhostCopy(GainActor source) {
        this.source = source;
    }

    public void setColorWeight(float colorWeight) {
        this.colorWeight = colorWeight;
    }

    public void setWhiteWeight(float whiteWeight) {
        this.whiteWeight = whiteWeight;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float alpha = getColor().a * parentAlpha;
        // A fully transparent copy draws nothing and leaves the source's position untouched.
        if (alpha <= 0f) {
            return;
        }
        // the source has no parent: a transforming group draws in stage coordinates,
        // otherwise it is offset within the current (parent's) transform
        if (source.isTransform()) {
            localToStageCoordinates(at.set(0, 0));
        } else {
            at.set(getX(), getY());
        }
        // The source's position is overwritten on every draw, centring it on the point just found.
        source.setPosition(at.x - source.getWidth() / 2f, at.y - source.getHeight() / 2f);

        if (colorWeight > 0f) {
            source.draw(batch, alpha * colorWeight);
        }
        if (whiteWeight > 0f) {
            ShaderProgram shader = getWhiteShader();
            // If the shader failed to compile, the silhouette is skipped and the colour pass still
            // shows.
            if (shader != null) {
                // setShader flushes the batch. The previous shader is put back so that later
                // actors on this batch are not drawn white.
                ShaderProgram previous = batch.getShader();
                batch.setShader(shader);
                source.draw(batch, alpha * whiteWeight);
                batch.setShader(previous);
            }
        }
    }

    private static ShaderProgram getWhiteShader() {
        if (whiteShader == null && !whiteShaderFailed) {
            ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT);
            if (shader.isCompiled()) {
                whiteShader = shader;
            } else {
                logger.error("ghost shader failed, drawing without the white silhouette: " + shader.getLog());
                shader.dispose();
                whiteShaderFailed = true;
            }
        }
        return whiteShader;
    }
}
