package net.belrivex.installer;

/**
 * Anchor of the installer's resources; XRaySwing takes favicon.png from beside it.
 */
public final class XRayInstaller
{
}
