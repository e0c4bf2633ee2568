// Stand-in for the Bukkit server API: not Bukkit's own code. YAML is read and written with SnakeYAML;
// a section is a map, and a dotted path walks nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values;
	
	private FileConfiguration(Map<String, Object> values) {
		this.values = values;
	}
	
	/**
	 * An empty configuration when the file is missing or empty.
	 */
	@SuppressWarnings("unchecked")
	public static FileConfiguration load(File file) throws IOException {
		Object values = null;
		if (file.exists()) {
			try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
				values = textKeys(new Yaml().load(in));
			}
		}
		return new FileConfiguration(values instanceof Map ? (Map<String, Object>) values : new LinkedHashMap<String, Object>());
	}
	
	/**
	 * Every key, at every level, as its text: SnakeYAML reads a key such as 1 or Yes as a number or a boolean.
	 */
	private static Object textKeys(Object value) {
		if (!(value instanceof Map))
			return value;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			map.put(String.valueOf(entry.getKey()), textKeys(entry.getValue()));
		return map;
	}
	
	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(values, out);
		}
	}
	
	private Object get(String path) {
		Object value = values;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map))
				return null;
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}
	
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	
	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}
	
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
	
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = values;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(section.get(keys[i]) instanceof Map))
				section.put(keys[i], new LinkedHashMap<String, Object>());
			section = (Map<String, Object>) section.get(keys[i]);
		}
		section.put(keys[keys.length - 1], value);
	}
	
	/**
	 * Null when nothing at the path is a section.
	 */
	@SuppressWarnings("unchecked")
	public FileConfiguration getConfigurationSection(String path) {
		Object section = get(path);
		return section instanceof Map ? new FileConfiguration((Map<String, Object>) section) : null;
	}
	
	/**
	 * The direct children in file order; the plugin asks for no deeper values, so deep is not read.
	 */
	public Map<String, Object> getValues(boolean deep) {
		return new LinkedHashMap<String, Object>(values);
	}
}
