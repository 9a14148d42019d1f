import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the game client 1.13.2's world renderer, which no registry serves. A reload builds
 * the chunk render cache and prints, for each block key, how many blocks and faces it draws, with
 * the range of the faces' packed light and shade. A face is drawn where its neighbour is not opaque.
 */
class WorldRenderer {
    private static final int[][] SIDES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    int updates;

    /** Reloads every chunk render. */
    public void a() {
        System.out.println("Reloading all chunks");
        updates++;
        // This stub rebuilds and reports every block at once on this thread; the game's reload
        // only marks its chunk renders to be rebuilt later.
        World world = cft.s().g;
        cwt cache = new cwt(world);
        Map<String, Faces> report = new TreeMap<String, Faces>();
        for (int x = World.MIN; x < World.MIN + World.SIZE; x++) {
            for (int y = 0; y < World.HEIGHT; y++) {
                for (int z = World.MIN; z < World.MIN + World.SIZE; z++) {
                    blc state = cache.state(x, y, z);
                    if (state.d() == bza.c) {
                        draw(report, state.block, world, cache, x, y, z);
                    }
                    byw fluid = cache.fluid(x, y, z);
                    if (!fluid.e()) {
                        draw(report, fluid.block, world, cache, x, y, z);
                    }
                }
            }
        }
        for (Map.Entry<String, Faces> entry : report.entrySet()) {
            System.out.println("render " + entry.getKey() + ": " + entry.getValue());
        }
    }

    private static void draw(Map<String, Faces> report, bcs block, World world, cwt cache, int x, int y, int z) {
        Faces faces = report.get(block.m());
        if (faces == null) {
            report.put(block.m(), faces = new Faces());
        }
        faces.blocks++;
        for (int[] side : SIDES) {
            int nx = x + side[0], ny = y + side[1], nz = z + side[2];
            // Only the neighbour's opacity culls a face here; the game compares the shapes of the
            // two blocks.
            if (!cache.state(nx, ny, nz).p()) {
                int light = packLight(world.light(ayi.a, nx, ny, nz), world.light(ayi.b, nx, ny, nz));
                faces.add(light, shade(world.state(nx, ny + 1, nz).block.opaque));
            }
        }
    }

    static int packLight(int sky, int block) {
        return sky << 20 | block << 4;
    }

    /** A face under an opaque block lies in shadow. */
    static float shade(boolean covered) {
        return covered ? 0.2F : 1.0F;
    }

    /** "E: <rendered>/<total>, ...": the entities near the camera, then all. */
    public String h() {
        cft game = cft.s();
        int[] counts = game.g.entityCounts(game.S().q, game.S().s);
        return "E: " + counts[0] + "/" + counts[1] + ", U: " + updates;
    }

    private static final class Faces {
        int blocks, count, minLight = Integer.MAX_VALUE, maxLight;
        float minShade = 1, maxShade;

        void add(int light, float shade) {
            count++;
            minLight = Math.min(minLight, light);
            maxLight = Math.max(maxLight, light);
            minShade = Math.min(minShade, shade);
            maxShade = Math.max(maxShade, shade);
        }

        @Override
        public String toString() {
            String drawn = count == 0 ? "" : ", light " + minLight + "-" + maxLight + ", shade " + minShade + "-" + maxShade;
            return blocks + " blocks, " + count + " faces" + drawn;
        }
    }
}

/**
 * The chunk render cache (cwt): it takes the block and fluid states of the region, and a border of
 * one block, from the world through axk.a_ and axk.b.
 */
class cwt {
    private static final int BORDER_SIZE = World.SIZE + 2, BORDER_HEIGHT = World.HEIGHT + 2;
    private final blc[] states = new blc[BORDER_SIZE * BORDER_HEIGHT * BORDER_SIZE];
    private final byw[] fluids = new byw[states.length];

    cwt(axk world) {
        for (int x = World.MIN - 1; x <= World.MIN + World.SIZE; x++) {
            for (int y = -1; y <= World.HEIGHT; y++) {
                for (int z = World.MIN - 1; z <= World.MIN + World.SIZE; z++) {
                    el pos = new el(x, y, z);
                    states[index(x, y, z)] = world.a_(pos);
                    fluids[index(x, y, z)] = world.b(pos);
                }
            }
        }
    }

    private static int index(int x, int y, int z) {
        return ((x - World.MIN + 1) * BORDER_HEIGHT + y + 1) * BORDER_SIZE + z - World.MIN + 1;
    }

    blc state(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    byw fluid(int x, int y, int z) {
        return fluids[index(x, y, z)];
    }
}
