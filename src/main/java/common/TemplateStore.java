/*
 * One static list shared across threads; copy-on-write lets a reader iterate while another thread
 * adds, without ConcurrentModificationException.
 */
package common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import template.TextTemplate;

/** The stored text formats; TextRenderer.init puts a default one here when there is none. */
public class TemplateStore {
	public static final List<TextTemplate> templates = new CopyOnWriteArrayList<>();
}
