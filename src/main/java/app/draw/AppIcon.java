package app.draw;

import javax.swing.ImageIcon;

// Eigene Grafiken bzw. Grafik-Objekte

public final class AppIcon extends ImageIcon
{
}
