/*
 * Hooks for the world's block and fluid lookups swap any position whose block fails the visibility
 * check for a fixed replacement (hiddenState or emptyFluid), so filtered blocks render as absent
 * while renderXRay is set. Each block state's verdict is computed once through isBlockVisible and
 * stored in the visibilityCache shared from XRayCore. Both hooks share that cache and its keys.
 * The remaining overrides supply world time, overlay variable text and line drawing to XRayCore.
 */
import net.belrivex.XRayCore;

public class XRay1132 extends XRayCore
{
	private static final blc hiddenState = bct.a.p();
	private static final byw emptyFluid = new byt().i();

	public static blc rh_cwt(axk world, el pos)
	{
		blc state = world.a_(pos);
		// When renderXRay is off, or state.d() equals bza.a, the real state passes through and
		// nothing is cached.
		if (!renderXRay || state.d() == bza.a) return state;

		// The cache is keyed by this per-state integer, so every position holding the same state
		// reuses one verdict.
		int key = bcs.l(state);
		Boolean visible = visibilityCache.get(key);
		if (visible == null) {

			try {
				bcs block = state.c();
				ate itemStack = block.a(cft.s().g, new el(pos), state);
				// The name and value from itemStack are used only when it is non-null and
				// itemStack.a() is false; otherwise the block's own are used.
				if (itemStack != null && !itemStack.a()) {
					visible = isBlockVisible(itemStack.j(), itemStack.q().getString());
				} else {
					visible = isBlockVisible(block.m(), block.l().getString());
				}
				visibilityCache.put(key, visible);
			} catch (Exception e) {
				visible = false;
				visibilityCache.put(key, false);
			}
		}

		return visible ? state : hiddenState;
	}

	public static byw rf_cwt(axk world, el pos) {
		byw fluidState = world.b(pos);
		if (!renderXRay || fluidState.e()) return fluidState;

		// A fluid's visibility is judged by the block state at the same position, so it reads and
		// fills the same cache entries as rh_cwt.
		blc state = world.a_(pos);
		int key = bcs.l(state);
		Boolean visible = visibilityCache.get(key);
		if (visible == null) {

			try {
				bcs block = state.c();
				ate itemStack = block.a(cft.s().g, new el(pos), state);
				if (itemStack != null && !itemStack.a()) {
					visible = isBlockVisible(itemStack.j(), itemStack.q().getString());
				} else {
					visible = isBlockVisible(block.m(), block.l().getString());
				}
				visibilityCache.put(key, visible);
			} catch (Exception e) {
				visible = false;
				visibilityCache.put(key, false);
			}
		}

		return visible ? fluidState : emptyFluid;
	}

	@Override
	public final void renderOverlay()
	{
		// No overlay is drawn while cft.s().t.aB is set.
		if (cft.s().t.aB) return;
		drawOverlay(cft.s().S().q, cft.s().S().bD().b, cft.s().S().s);
	}

	@Override
	public final long getWorldTime()
	{
		// Reports 0 when no world is loaded.
		return cft.s().g != null ? cft.s().g.W() : 0L;
	}

	@Override
	public final void appendVariable(StringBuilder builder, String variable, int x, int y, int z)
	{
		if (variable.equals("{fps}")) {
			// Copies z up to and including its first ')'; with no ')' the end index is -1 + 1 = 0
			// and nothing is appended.
			builder.append(cft.s().z, 0, cft.s().z.indexOf(')') + 1);
		} else if (variable.equals("{compass}")) {
			builder.append(cft.s().S().bA().toString());
		} else if (variable.equals("{lookingat}")) {
			// Nothing is appended unless s exists and s.a has ordinal 1.
			if (cft.s().s == null || cft.s().s.a.ordinal() != 1) return;

			el pos = cft.s().s.a();
			if (pos != null)
				builder.append("Looking at: ").append(pos.o()).append(' ').append(pos.p()).append(' ').append(pos.q());
		} else if (variable.equals("{renderedentities}")) {
			String s = cft.s().h.h();
			// Takes text from index 3 up to the first '/'; for an input like "E: 12/40, B: 0" that
			// gives "12".
			builder.append(s.substring(3, s.indexOf('/')));
		} else if (variable.equals("{totalentities}"))	{
			String s = cft.s().h.h();
			// Takes text between the first '/' and the first ','; the same sample input gives
			// "40".
			builder.append(s.substring(s.indexOf('/') + 1, s.indexOf(',')));
		} else if (cft.s().g != null && y >= 0 && y < 256) {
			el pos = new el(x, y, z);
			if (cft.s().g.D(pos)) {
				bnj chunk = cft.s().g.l(pos);
				if (!chunk.s()) {
					if (variable.equals("{biome}")) {
						builder.append(chunk.i(pos).k());
					} else if (variable.equals("{skylight}")) {
						builder.append(chunk.a(ayi.a, pos));
					} else if (variable.equals("{blocklight}")) {
						builder.append(chunk.a(ayi.b, pos));
					}
				}
			}
		}
	}

	@Override
	public final int drawLine(String line, int y)
	{
		// Draws at x 2.0 in colour 0xFEFEFE and returns whatever l.a returns.
		return cft.s().l.a(line, 2.0f, y, 0xFEFEFE);
	}
}
