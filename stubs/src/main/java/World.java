/**
 * Stand-in for the game client 1.13.2's client world and what the mod reads of it, which no
 * registry serves. The names the mod uses are the game's obfuscated ones: axk the block reader,
 * el a block position, bnj a chunk, ayi the kind of light. The world is a fixed region, x and z
 * from -8 to 7, y from 0 to 7: stone under dirt and grass, with gravel, ores, lava, a water pond,
 * and an air cave holding a torch and a chest. Outside it there is only air.
 */
class World implements axk {
    static final int MIN = -8, SIZE = 16, HEIGHT = 8;
    private static final int[] TORCH = {0, 1, 0}, LAVA = {-6, 1, -6};
    private static final int[][] ENTITIES = {{-2, 8, 3}, {1, 2, 1}, {6, 8, -7}, {-7, 8, 6}};

    private final blc[] states = new blc[SIZE * HEIGHT * SIZE];
    private final bnj chunk = new bnj(this);
    final String biome = "Plains";
    long time;

    World() {
        for (int x = MIN; x < MIN + SIZE; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int z = MIN; z < MIN + SIZE; z++) {
                    states[index(x, y, z)] = generate(x, y, z).p();
                }
            }
        }
    }

    private static bcs generate(int x, int y, int z) {
        if (y == 7) {
            return x >= 4 && x <= 5 && z >= 4 && z <= 5 ? bct.water : bct.grass;
        }
        if (y >= 5) {
            return bct.dirt;
        }
        if (Math.abs(x) <= 2 && Math.abs(z) <= 2 && y >= 1 && y <= 3) {
            return y > 1 || z != 0 || x < 0 || x > 1 ? bct.a : x == 0 ? bct.torch : bct.chest;
        }
        if (x == LAVA[0] && y == LAVA[1] && z == LAVA[2]) {
            return bct.lava;
        }
        if (y == 4 && x >= 4 && z <= -4) {
            return bct.gravel;
        }
        if (x == -5 && y == 3 && z >= 5) {
            return bct.coal;
        }
        if (x == 3 && y == 2 && z == -3) {
            return bct.iron;
        }
        if (x == -3 && y == 1 && z == 3) {
            return bct.gold;
        }
        if (x == 3 && y == 1 && z == 0) {
            return bct.diamond;
        }
        return bct.stone;
    }

    /** The index of a position inside the region, or -1 outside it. */
    static int index(int x, int y, int z) {
        x -= MIN;
        z -= MIN;
        if (x < 0 || x >= SIZE || y < 0 || y >= HEIGHT || z < 0 || z >= SIZE) {
            return -1;
        }
        return (x * HEIGHT + y) * SIZE + z;
    }

    blc state(int x, int y, int z) {
        int i = index(x, y, z);
        return i < 0 ? bct.a.p() : states[i];
    }

    public blc a_(el pos) {
        return state(pos.x, pos.y, pos.z);
    }

    public byw b(el pos) {
        return a_(pos).fluid;
    }

    /** The world time in ticks. */
    public long W() {
        return time;
    }

    /** Whether the chunk at a position is loaded: the region's columns are. */
    public boolean D(el pos) {
        return index(pos.x, 0, pos.z) >= 0;
    }

    /**
     * Every position gives the one chunk here; the game gives the chunk that holds the position.
     */
    public bnj l(el pos) {
        return chunk;
    }

    /**
     * Sky light is 15 where no opaque block stands above, else 0. Block light comes from the torch
     * (14) and the lava (15), one less for each block of distance.
     */
    int light(ayi type, int x, int y, int z) {
        if (type == ayi.a) {
            // Sky light here is 15 or 0, judged by the column alone; in the game it also spreads
            // sideways under overhangs.
            for (int above = y + 1; above < HEIGHT; above++) {
                if (state(x, above, z).block.opaque) {
                    return 0;
                }
            }
            return 15;
        }
        // Block light here falls off by distance straight through any blocks; in the game it
        // spreads only through blocks that let light pass.
        return Math.max(0, Math.max(14 - distance(TORCH, x, y, z), 15 - distance(LAVA, x, y, z)));
    }

    private static int distance(int[] from, int x, int y, int z) {
        return Math.abs(from[0] - x) + Math.abs(from[1] - y) + Math.abs(from[2] - z);
    }

    /** Entities within 8 blocks of a position, then all of them. */
    int[] entityCounts(double x, double z) {
        int near = 0;
        for (int[] entity : ENTITIES) {
            if (Math.abs(entity[0] - x) <= 8 && Math.abs(entity[2] - z) <= 8) {
                near++;
            }
        }
        return new int[] {near, ENTITIES.length};
    }
}

/** The block reader: block and fluid states by position. */
interface axk {
    blc a_(el pos);

    byw b(el pos);
}

/** A block position. */
class el {
    final int x, y, z;

    public el(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public el(el pos) {
        this(pos.x, pos.y, pos.z);
    }

    public int o() {
        return x;
    }

    public int p() {
        return y;
    }

    public int q() {
        return z;
    }
}

/** The kind of light: a is the sky's, b the blocks'. */
enum ayi {
    a, b
}

/** A loaded chunk of the region; it answers for the world. */
class bnj {
    private final World world;

    bnj(World world) {
        this.world = world;
    }

    /** Whether the chunk is empty. */
    public boolean s() {
        return false;
    }

    /** The biome at a position, whose k() is its name. */
    public bnj i(el pos) {
        return this;
    }

    public String k() {
        return world.biome;
    }

    public int a(ayi type, el pos) {
        return world.light(type, pos.x, pos.y, pos.z);
    }
}
