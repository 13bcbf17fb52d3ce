package org.brarilio.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Command-line arguments: "-name=value" is an option, a bare "-name" means "true", and any other
 * argument is unnamed (positional).
 */
public class AppArgs {

	/**
	 * Positional arguments have a null name.
	 */
	public static class Element {
		private final String name;
		private final String value;
		private String defaultValue;

		private Element(String name, String value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * A null default is stored as the text "null".
		 */
		public Element setDefaultValue(Object defaultValue) {
			this.defaultValue = String.valueOf(defaultValue);
			return this;
		}

		public String getValue() {
			return getValue(defaultValue);
		}

		public String getValue(String def) {
			return value != null ? value : def;
		}

		public double getValueDouble() {
			return Double.parseDouble(getValue());
		}

		public boolean getValueBool() {
			// Anything but "true", in any case, gives false, and so does a missing value with no
			// default.
			return Boolean.parseBoolean(getValue());
		}
	}

	private final List<Element> elements = new ArrayList<>();

	public AppArgs(String[] args) {
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				elements.add(new Element(null, arg));
				continue;
			}
			String kv = arg.substring(1);
			int pos = kv.indexOf('=');
			// "-=x" has no name before '=', so all of "=x" becomes the name with the value "true";
			// "-a=" gives name "a" and an empty value.
			if (pos <= 0)
				elements.add(new Element(kv, "true"));
			else
				elements.add(new Element(kv.substring(0, pos), kv.substring(pos + 1)));
		}
	}

	/**
	 * The elements with this name in command-line order; null gives the unnamed ones.
	 */
	public List<Element> getAll(String name) {
		List<Element> all = new ArrayList<>();
		for (Element e : elements) {
			if (Objects.equals(e.name, name))
				all.add(e);
		}
		return all;
	}

	/**
	 * The last element with this name, or an element without a value when there is none.
	 */
	public Element get(String name) {
		List<Element> all = getAll(name);
		// The last one wins, so a repeated option takes its final value.
		return all.isEmpty() ? new Element(name, null) : all.get(all.size() - 1);
	}
}
