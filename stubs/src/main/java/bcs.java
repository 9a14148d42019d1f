/**
 * Stand-in for the game client 1.13.2's blocks, which no registry serves. The names the mod uses are
 * the game's obfuscated ones: bcs a block, blc a block state, bct the blocks, bza a render type,
 * ate an item stack, byt the empty fluid and byw a fluid state.
 */
class bcs {
    final String name, displayName;
    final boolean opaque;
    final bza renderType;
    private final boolean hasItem;
    private final blc state;

    bcs(String name, String displayName, boolean opaque, bza renderType, boolean hasItem) {
        this.name = name;
        this.displayName = displayName;
        this.opaque = opaque;
        this.renderType = renderType;
        this.hasItem = hasItem;
        // Each block has a single state here; the game's blocks have a state for every combination
        // of their properties.
        this.state = new blc(this, renderType == bza.b ? new byw(this) : new byt().i());
    }

    /** The default state. */
    public blc p() {
        return state;
    }

    /** The translation key. */
    public String m() {
        return "block.minecraft." + name;
    }

    /** The display name. */
    public Text l() {
        return new Text(displayName);
    }

    /** The pick-block stack: empty for a block without an item. */
    public ate a(axk world, el pos, blc state) {
        return new ate(hasItem ? this : null);
    }

    /** The id of a state. */
    public static int l(blc state) {
        return state.id;
    }
}

/** The blocks of the world; a is air. */
class bct {
    public static final bcs a = new bcs("air", "Air", false, bza.a, false);
    static final bcs stone = new bcs("stone", "Stone", true, bza.c, true);
    static final bcs dirt = new bcs("dirt", "Dirt", true, bza.c, true);
    static final bcs grass = new bcs("grass_block", "Grass Block", true, bza.c, true);
    static final bcs gravel = new bcs("gravel", "Gravel", true, bza.c, true);
    static final bcs coal = new bcs("coal_ore", "Coal Ore", true, bza.c, true);
    static final bcs iron = new bcs("iron_ore", "Iron Ore", true, bza.c, true);
    static final bcs gold = new bcs("gold_ore", "Gold Ore", true, bza.c, true);
    static final bcs diamond = new bcs("diamond_ore", "Diamond Ore", true, bza.c, true);
    static final bcs lava = new bcs("lava", "Lava", false, bza.b, false);
    static final bcs water = new bcs("water", "Water", false, bza.b, false);
    static final bcs torch = new bcs("torch", "Torch", false, bza.c, true);
    static final bcs chest = new bcs("chest", "Chest", false, bza.c, true);
}

/** How a block renders: a not at all, b as a fluid, c as a model. */
enum bza {
    a, b, c
}

/** A block state. */
class blc {
    private static int count;
    final int id = count++;
    final bcs block;
    final byw fluid;

    blc(bcs block, byw fluid) {
        this.block = block;
        this.fluid = fluid;
    }

    public bza d() {
        return block.renderType;
    }

    public bcs c() {
        return block;
    }

    /** Whether the block is opaque, so that it hides the faces of its neighbours. */
    public boolean p() {
        return block.opaque;
    }
}

/** An item stack, here one of a block's item; it is empty without a block. */
class ate {
    private final bcs block;

    ate(bcs block) {
        this.block = block;
    }

    public boolean a() {
        return block == null;
    }

    /** The translation key. */
    public String j() {
        // An empty stack throws here because its block is null; the game's empty stack answers
        // with the key of air.
        return block.m();
    }

    /** The display name. */
    public Text q() {
        return block.l();
    }
}

/** A text component. */
class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }
}

/** The empty fluid. */
class byt {
    /** The default state. */
    public byw i() {
        return new byw(null);
    }
}

/** A fluid state: that of a fluid block, or empty without one. */
class byw {
    final bcs block;

    byw(bcs block) {
        this.block = block;
    }

    public boolean e() {
        return block == null;
    }
}
