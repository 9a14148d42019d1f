/*
 * Wraps a game KeyMapping as a KeyBindingEntry: the constructor passes description, key code and
 * category through unchanged, and isPressed answers with wasPressed.
 */
import net.belrivex.KeyBindingEntry;

/**
 * The game's key binding as the mod's KeyBindingEntry. KeyBinding makes it by name and adds it to
 * the game's key binding array.
 */
public class XRayKeybindingClass extends KeyMapping implements KeyBindingEntry
{
	public XRayKeybindingClass(String description, int keyCode, String category)
	{
		super(description, keyCode, category);
	}

	@Override
	public boolean isPressed()
	{
		return wasPressed();
	}
}
