package com.fenterex.notes;

// Note font choices: asset paths indexed by the saved "fontstyle", null meaning the platform default.
public class Constants {

	public static String[] FONTS = {
		null,
		"fonts/sans_light.ttf",
		"fonts/serif.ttf",
		"fonts/serif_italic.ttf",
		"fonts/serif_bold.ttf",
		"fonts/mono.ttf",
		"fonts/mono_oblique.ttf"
	};
}
