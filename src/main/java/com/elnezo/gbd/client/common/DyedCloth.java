package com.elnezo.gbd.client.common;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * A cloth rendered as a mesh read from a JSON descriptor. Each vertex carries
 * a position, a UV into the light map and a UV in cloth space.
 *
 * The fragment shader computes
 * <code>albedo = team * (1 - symA) + symRgb</code> and multiplies it by the
 * light map: the team color is the fill, and an optional premultiplied symbol
 * texture is drawn over it inside the symbol box.
 */
public class DyedCloth extends Actor implements Disposable {
	/**
	 * Vertex and fragment sources share one program across all instances; attribute names here
	 * must match the VertexAttribute names passed to the Mesh.
	 */
	private static final String VERTEX =
		"attribute vec2 a_position;\n"
		+ "attribute vec2 a_lightUV;\n"
		+ "attribute vec2 a_clothUV;\n"
		+ "uniform mat4 u_projTrans;\n"
		+ "varying vec2 v_lightUV;\n"
		+ "varying vec2 v_clothUV;\n"
		+ "void main() {\n"
		+ "  v_lightUV = a_lightUV;\n"
		+ "  v_clothUV = a_clothUV;\n"
		+ "  gl_Position = u_projTrans * vec4(a_position, 0.0, 1.0);\n"
		+ "}\n";

	private static final String FRAGMENT =
		"#ifdef GL_ES\nprecision mediump float;\n#endif\n"
		+ "uniform sampler2D u_light;\n"
		+ "uniform sampler2D u_symbol;\n"
		+ "uniform vec3 u_team;\n"
		+ "uniform vec4 u_symBox;\n"  /* cloth-space box origin (xy), inverse size (zw) */
		+ "uniform float u_hasSymbol;\n"
		+ "varying vec2 v_lightUV;\n"
		+ "varying vec2 v_clothUV;\n"
		+ "void main() {\n"
		+ "  vec4 L = texture2D(u_light, v_lightUV);\n"
		/* map the cloth UV into the symbol box */
		+ "  vec2 su = (v_clothUV - u_symBox.xy) * u_symBox.zw;\n"
		+ "  vec4 s = texture2D(u_symbol, su) * u_hasSymbol;\n"
		/* premultiplied symbol over the team fill, then lit */
		+ "  vec3 albedo = u_team * (1.0 - s.a) + s.rgb;\n"
		+ "  gl_FragColor = vec4(albedo * L.rgb, L.a);\n"
		+ "}\n";

	private static ShaderProgram shader;
	private static int shaderUsers;

	private final Mesh mesh;
	private final Texture light;
	private Texture symbol;
	private final float albedoFloor; /* luminance floor the team dye is lifted to */
	/**
	 * Reused every frame so draw() allocates no matrix.
	 */
	private final Matrix4 projTrans = new Matrix4();

	/**
	 * @param json the cloth descriptor
	 * @param pictureHeight the picture's height, used to flip the descriptor's
	 *        y-down coordinates to y-up (x needs no conversion)
	 */
	public DyedCloth (FileHandle json, float pictureHeight) {
		JsonValue root = new JsonReader().parse(json);
		this.light = new Texture(json.sibling(root.getString("light")));
		light.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		albedoFloor = root.getFloat("albedo_floor");
		aspect = root.getFloat("flag_aspect");
		symbolBox = root.get("symbol_box_uv").asFloatArray();

		JsonValue m = root.get("mesh");
		int cols = m.getInt("cols");
		int rows = m.getInt("rows");
		float[] rect = root.get("light_rect").asFloatArray(); /* x y w h */
		/* x y lightU lightV clothU clothV -- interleaved, single-stream layout */
		float[] verts = new float[cols * rows * 6];
		// Bounds start inverted so the first vertex sets all four.
		float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
		JsonValue p = m.get("xy").child, uv = m.get("uv").child;
		// Walks xy until it ends, so uv needs at least as many entries, and xy must hold exactly
		// cols*rows points in row-major order to fit verts and the index grid.
		for (int i = 0; p != null; i++, p = p.next, uv = uv.next) {
			float ex = p.getFloat(0), ey = p.getFloat(1);
			int o = i * 6;
			verts[o + 0] = ex;
			// Only y is flipped; bounds use the flipped y, while the light UV below uses the
			// descriptor's y-down value.
			verts[o + 1] = pictureHeight - ey;
			// Light UV is the position relative to light_rect: with rect [100, 50, 200, 100], x
			// 200 gives u 0.5.
			verts[o + 2] = (ex - rect[0]) / rect[2];
			verts[o + 3] = (ey - rect[1]) / rect[3];
			verts[o + 4] = uv.getFloat(0);
			verts[o + 5] = uv.getFloat(1);
			x0 = Math.min(x0, ex);
			x1 = Math.max(x1, ex);
			y0 = Math.min(y0, verts[o + 1]);
			y1 = Math.max(y1, verts[o + 1]);
		}

		// Two triangles per grid cell: cols 3, rows 2 gives 2 cells and 12 indices. Indices are
		// shorts, so cols*rows must fit in 16 bits.
		short[] indices = new short[(cols - 1) * (rows - 1) * 6];
		int n = 0;
		for (int r = 0; r < rows - 1; r++)
			for (int c = 0; c < cols - 1; c++) {
				// With cols 3, r 1, c 0: tl 3, tr 4, bl 6, br 7; both triangles keep the same
				// winding.
				short tl = (short)(r * cols + c), tr = (short)(tl + 1);
				short bl = (short)(tl + cols), br = (short)(bl + 1);
				indices[n++] = tl;
				indices[n++] = tr;
				indices[n++] = br;
				indices[n++] = tl;
				indices[n++] = br;
				indices[n++] = bl;
			}

		mesh = new Mesh(true, cols * rows, indices.length,
			new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
			new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_lightUV"),
			new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_clothUV"));
		mesh.setVertices(verts);
		mesh.setIndices(indices);
		setBounds(x0, y0, x1 - x0, y1 - y0);

		// The program is created by the first instance and counted per instance; dispose() frees
		// it with the last user. pedantic false is a global libGDX flag.
		if (shader == null) {
			ShaderProgram.pedantic = false;
			shader = new ShaderProgram(VERTEX, FRAGMENT);
			if (!shader.isCompiled()) throw new IllegalStateException("cloth dye shader: " + shader.getLog());
		}
		// Counted only after a successful compile, since a failed one throws above.
		shaderUsers++;
	}

	/** The team dye used as the cloth's fill. */
	private final Color team = new Color(Color.WHITE);

	/** Sets the team dye on the existing actor. */
	public void setDye (Color color) {
		// Copies the components, so later changes to the caller's Color do not reach the cloth.
		team.set(color);
	}

	/** Sets the symbol texture drawn over the fill; null draws no symbol. */
	public void setSymbol (Texture symbol) {
		// The caller keeps ownership: dispose() never frees the symbol.
		this.symbol = symbol;
	}

	/** Symbol box in cloth UV: center x, center y, height. */
	private final float[] symbolBox;
	private final float aspect; /* flag_aspect from the descriptor */

	/**
	 * Loads a symbol as a premultiplied texture with a 1px transparent border,
	 * so linear filtering at the edges fades to empty.
	 */
	public static Texture loadSymbol (FileHandle png) {
		Pixmap src = new Pixmap(png);
		Pixmap p = new Pixmap(src.getWidth() + 2, src.getHeight() + 2, Format.RGBA8888);
		// No blending, so each pixel is written as given rather than composited.
		p.setBlending(Pixmap.Blending.None);
		Color c = new Color();
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++) {
				Color.rgba8888ToColor(c, src.getPixel(x, y));
				// Premultiply to match the shader's team * (1 - a) + rgb: (1, 0, 0, 0.5) becomes
				// (0.5, 0, 0, 0.5).
				c.r *= c.a;
				c.g *= c.a;
				c.b *= c.a;
				p.drawPixel(x + 1, y + 1, Color.rgba8888(c.r, c.g, c.b, c.a));
			}
		Texture t = new Texture(p);
		t.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// With clamping, box UVs outside 0..1 sample the transparent border, so the symbol never
		// repeats across the cloth.
		t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		src.dispose();
		p.dispose();
		return t;
	}

	/**
	 * Pre-renders a badge: the disc inside innerRadius is dyed relative to the
	 * disc's mean center color (lifted to the albedo floor) and feathered into
	 * the original disc at the edge; the glyph is composited over the center.
	 * The result is premultiplied, with a 1px empty border.
	 */
	public static Texture dyeBadge (FileHandle disc, FileHandle marker, Color dye, float innerRadius,
			float markerSize, float albedoFloor) {
		com.badlogic.gdx.graphics.Pixmap src = new com.badlogic.gdx.graphics.Pixmap(disc);
		com.badlogic.gdx.graphics.Pixmap mark = new com.badlogic.gdx.graphics.Pixmap(marker);
		int w = src.getWidth(), h = src.getHeight();
		// Pixel-center coordinates: a 64px disc gives cx 31.5 and half 32.
		float cx = (w - 1) / 2f, cy = (h - 1) / 2f, half = Math.min(w, h) / 2f;

		/* Mean color of the disc's center: the dye is scaled against it. */
		Color pc = new Color();
		float cr = 0, cg = 0, cb = 0;
		int samples = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (Math.hypot(x - cx, y - cy) < innerRadius * half * 0.5f) {
					Color.rgba8888ToColor(pc, src.getPixel(x, y));
					cr += pc.r;
					cg += pc.g;
					cb += pc.b;
					samples++;
				}
		// Guards the divisions below against an empty sample.
		if (samples == 0)
			throw new IllegalArgumentException("the badge disc has no center pixels: " + disc.path());
		cr /= samples;
		cg /= samples;
		cb /= samples;

		// Rec. 601 luma weights, the same as in draw(), so badge and cloth lift alike: floor 0.3
		// with a black dye adds 0.3 per channel.
		float luma = dye.r * 0.299f + dye.g * 0.587f + dye.b * 0.114f;
		/* dyes darker than the albedo floor are lifted up to it */
		float lift = Math.max(0, albedoFloor - luma);
		/* width of the blend at the dyed area's edge */
		float feather = 0.04f * half;

		com.badlogic.gdx.graphics.Pixmap out = new com.badlogic.gdx.graphics.Pixmap(w + 2, h + 2, Format.RGBA8888);
		out.setBlending(com.badlogic.gdx.graphics.Pixmap.Blending.None);
		// The marker's longer side spans markerSize of the disc's shorter side, centered on the
		// disc.
		float gs = markerSize * Math.min(w, h);
		float glyphScale = gs / Math.max(mark.getWidth(), mark.getHeight());
		float gx0 = cx - mark.getWidth() * glyphScale / 2f;
		float gy0 = cy - mark.getHeight() * glyphScale / 2f;
		Color mc = new Color();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				Color.rgba8888ToColor(pc, src.getPixel(x, y));
				float d = (float)Math.hypot(x - cx, y - cy);
				// Coverage is 0.5 exactly at the dyed radius and ramps over one feather width
				// (1.28px for half 32).
				float cov = Math.max(0, Math.min(1, (innerRadius * half - d) / feather + 0.5f));
				float r = pc.r, g = pc.g, b = pc.b;
				if (cov > 0) {
					// Scaling each pixel by its ratio to the center mean keeps the disc's shading
					// under the dye; clamped to 1.
					r = r * (1 - cov) + Math.min(1, pc.r / cr * (dye.r + lift)) * cov;
					g = g * (1 - cov) + Math.min(1, pc.g / cg * (dye.g + lift)) * cov;
					b = b * (1 - cov) + Math.min(1, pc.b / cb * (dye.b + lift)) * cov;
				}
				float a = pc.a;
				// Nearest-neighbor sampling of the marker.
				int mx = (int)((x - gx0) / glyphScale), my = (int)((y - gy0) / glyphScale);
				if (mx >= 0 && my >= 0 && mx < mark.getWidth() && my < mark.getHeight()) {
					Color.rgba8888ToColor(mc, mark.getPixel(mx, my));
					r = r * (1 - mc.a) + mc.r * mc.a;
					g = g * (1 - mc.a) + mc.g * mc.a;
					b = b * (1 - mc.a) + mc.b * mc.a;
					// Standard alpha-over for the marker's coverage.
					a += mc.a * (1 - a);
				}
				// Premultiplied on write, as loadSymbol does.
				out.drawPixel(x + 1, y + 1, Color.rgba8888(r * a, g * a, b * a, a));
			}
		Texture tex = new Texture(out);
		tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		src.dispose();
		mark.dispose();
		out.dispose();
		return tex;
	}

	/** Symbol height in cloth UV; the draw width follows from height/aspect. */
	public void setSymbolHeight (float height) {
		symbolBox[2] = height;
	}

	/** The luminance floor the team dye is lifted to. */
	public float getAlbedoFloor () {
		return albedoFloor;
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		// Flushes the batch's pending sprites so they land beneath the mesh, which draws with its
		// own shader.
		batch.end();
		// The mesh bypasses the batch, so it needs the batch's projection and transform combined.
		projTrans.set(batch.getProjectionMatrix()).mul(batch.getTransformMatrix());
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		(symbol != null ? symbol : light).bind(1); /* the light map stands in when there is no symbol */
		// Bound after the symbol so unit 0 is the light map; unit 1 always holds a texture, the
		// light map when there is no symbol.
		light.bind(0);
		float luma = team.r * 0.299f + team.g * 0.587f + team.b * 0.114f;
		float lift = Math.max(0, albedoFloor - luma);
		shader.bind();
		shader.setUniformMatrix("u_projTrans", projTrans);
		shader.setUniformi("u_light", 0);
		shader.setUniformi("u_symbol", 1);
		shader.setUniformf("u_team", team.r + lift, team.g + lift, team.b + lift);
		shader.setUniformf("u_hasSymbol", symbol != null ? 1 : 0);
		if (symbol != null) {
			float h = symbolBox[2];
			// zw hold inverse sizes so the shader multiplies: h 0.3, aspect 1.5, a square symbol
			// gives w 0.2 and zw (5, 3.33).
			float w = h / aspect * symbol.getWidth() / symbol.getHeight(); /* width follows the aspect */
			shader.setUniformf("u_symBox", symbolBox[0] - w / 2, symbolBox[1] - h / 2, 1 / w, 1 / h);
		} else
			shader.setUniformf("u_symBox", 0, 0, 1, 1); /* no symbol: u_hasSymbol zeroes it anyway */
		mesh.render(shader, GL20.GL_TRIANGLES);
		// Restores unit 0 as the active texture unit before the batch resumes.
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
		batch.begin();
	}

	@Override
	public void dispose () {
		mesh.dispose();
		light.dispose();
		// The shared program is freed only when the last instance disposes.
		if (--shaderUsers == 0 && shader != null) {
			shader.dispose();
			shader = null;
		}
	}
}
