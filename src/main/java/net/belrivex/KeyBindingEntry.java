/*
 * Implemented by XRayKeybindingClass, which answers from the game's KeyMapping press state.
 */
package net.belrivex;

/**
 * A key binding made by KeyBinding; XRayCore.tick asks each one whether it was pressed.
 */
public interface KeyBindingEntry
{
	boolean isPressed();
}
