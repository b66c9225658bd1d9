package galreno.config;

/**
 * A named colour scheme from schemes.xml: the foreground, background, invert, dialog background
 * and main colours as "r,g,b" strings, and a font style.
 */
public class ColorScheme {
	private static final String[] COLOR_NAMES = {"foreground", "background", "invert", "dlgbackground", "main"};
	/**
	 * The strings are kept in COLOR_NAMES order, so colors[1] is the background; at least five are
	 * needed.
	 */
	private String[] colors;
	private String name;
	private boolean defaultScheme;
	private int style;

	public ColorScheme(String[] colors, String name, boolean defaultScheme, int style) {
		this.colors = colors;
		this.name = name;
		this.defaultScheme = defaultScheme;
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return defaultScheme;
	}

	public int getStyle() {
		return style;
	}

	/** The "r,g,b" string of the named colour, or null for an unknown name. */
	public String getColorString(String colorName) {
		// A null or unknown name matches nothing and gives null.
		for (int i = 0; i < COLOR_NAMES.length; i++)
			if (COLOR_NAMES[i].equals(colorName))
				return colors[i];
		return null;
	}
}
