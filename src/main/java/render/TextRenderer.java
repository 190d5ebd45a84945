/*
 * Thin wrappers over PrintManager.createTextImage, plus init, which seeds TemplateStore with one
 * default TextTemplate when the store is empty.
 */
package render;

import android.graphics.Bitmap;

import common.TemplateStore;
import manager.PrintManager;
import template.TextTemplate;

/** Text for job types 29 to 32, drawn by PrintManager.createTextImage. */
public class TextRenderer {
	/** The text in the current format, paperWidth wide; null for empty text. */
	public static Bitmap render(int connectType, String text) {
		return PrintManager.createTextImage(text);
	}

	/** Stores the default format as the first template when there is none. */
	public static void init() {
		if (TemplateStore.templates.isEmpty())
			TemplateStore.templates.add(new TextTemplate());
	}

	/** The text in the template's format, whatever the current one is. */
	public static Bitmap renderWithTemplate(int connectType, TextTemplate template, String text) {
		// The template's own paint, alignment and spacing are passed, so PrintManager's current
		// settings have no effect; paperWidth still sets the width.
		return PrintManager.createTextImage(text, template.textPaint, template.alignment, template.lineSpacing);
	}
}
