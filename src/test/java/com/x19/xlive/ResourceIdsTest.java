/*
 * Reads every Java source under src/main/java, a path relative to the directory the tests run in,
 * and collects each distinct R.type.name reference. For each one it reads the constant from the R
 * class by reflection and compares it with the id that Resources.getIdentifier resolves for the
 * same name in the packaged resources. Names that are not packaged resolve to 0, so they land in
 * the failure list with any mismatched ids.
 */
package com.x19.xlive;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every R.type.name that the code uses is packaged with the id that the hand-written R.java gives
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyResourceTheCodeUsesHasRJavasId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The lookbehind rejects an R preceded by a word character or a dot, so android.R.id.list
		// or a package-qualified R is skipped and only bare R.* uses count.
		Pattern use = Pattern.compile("(?<![\\w.])R\\.(string|drawable|layout|id|xml|raw|array|color|dimen|menu|style)\\.(\\w+)");
		// The sorted set keeps each type/name once, so the failure list is ordered and free of
		// repeats.
		TreeSet<String> names = new TreeSet<String>();
		List<File> files = new ArrayList<File>();
		collect(new File("src/main/java"), files);
		for (File f : files) {
			if (f.getName().equals("R.java"))
				continue;
			Matcher m = use.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			while (m.find())
				names.add(m.group(1) + "/" + m.group(2));
		}
		List<String> wrong = new ArrayList<String>();
		for (String name : names) {
			String[] p = name.split("/");
			if (p[0].equals("id") && p[1].equals("defaultValue"))
				continue;
			// Reads the nested class R$type; a name used in the code but missing from R throws
			// here and fails the test with an exception, not with the list.
			int expected = Class.forName("com.x19.xlive.R$" + p[0]).getField(p[1]).getInt(null);
			if (res.getIdentifier(p[1], p[0], "com.x19.xlive") != expected)
				wrong.add(name);
		}
		assertEquals("resources missing or with another id", new ArrayList<String>(), wrong);
	}

	/**
	 * Walks the tree depth first; listFiles returns null for a missing directory, so the tests
	 * must run from the module's own directory.
	 */
	private static void collect(File dir, List<File> out) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				collect(f, out);
			else if (f.getName().endsWith(".java"))
				out.add(f);
		}
	}
}
