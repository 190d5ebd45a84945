/*
 * Defaults are 24-pixel text, left alignment in left-to-right text and line height times 1.0; each
 * template owns its own TextPaint.
 */
package template;

import android.text.Layout;
import android.text.TextPaint;

/** A stored text format. A new one holds the default format, which PrintManager.resetFormat restores. */
public class TextTemplate {
	public TextPaint textPaint = new TextPaint();
	public Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
	public float lineSpacing = 1.0F;

	public TextTemplate() {
		textPaint.setTextSize(24);
	}
}
