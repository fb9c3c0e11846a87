package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class Templater
{
	Configuration config = null;
	Debug debug = null;
	Util util = null;
	// Names of the templates being loaded, outermost first
	Vector<String> loading = new Vector<String>();


	public Templater(Configuration configuration)
	{
		config = configuration;

		debug = new Debug(config);
		util = new Util(config);
	}


	public String LoadTemplate(String filename) throws Exception
	{
		HashMap<String, String> v = new HashMap<String, String>();

		return LoadTemplate(filename, v);
	}


	/**
	 * Loads a template from the classpath under /res/http/, fills variables first and includes
	 * second, so an included file is filled from the same map when it is loaded itself.
	 */
	public String LoadTemplate(String filename, HashMap<String, String> vars) throws Exception
	{
		InputStream stream = getClass().getResourceAsStream("/res/http/" + filename);
		if (stream == null)
			throw new Exception("Template was not found: " + filename);
		String template = util.ReadInputStream(stream);
		stream.close();

		// A template that includes itself, directly or through others, would never stop loading
		if (loading.contains(filename))
			throw new Exception("Template includes itself: " + filename);
		loading.add(filename);
		try
		{
			template = FillTemplateVars(template, vars);
			// Variables are filled before includes, so a variable's value may itself hold an
			// include marker that then gets loaded.
			template = FillRecursiveTemplateLoads(template, vars);
		}
		finally
		{
			loading.remove(filename);
		}

		return template;
	}


	public String FillTemplateVars(String template, HashMap<String, String> vars)
	{
		String newTemplate = template;

		// Keys are applied in HashMap order, so a value containing another key's marker may or may
		// not be filled depending on that order.
		for (String varName : vars.keySet())
		{
			newTemplate = FillTemplateVar(newTemplate, varName, vars.get(varName));
		}

		return newTemplate;
	}


	public String FillTemplateVar(String template, String varName, String varValue)
	{
		Pattern pattern = null;
		Matcher matcher = null;
		String rv = template;

		try
		{
			// Matches markers like %%%name%%% or %%%name mods%%%, with the name matched literally
			// and without regard to case; the text after the whitespace that follows the name, up
			// to the closing %%%, goes to the modifiers group, so %%%username%%% is not %%%user%%%.
			pattern = Pattern.compile("%%%(" + Pattern.quote(varName) + ")\\s*(\\s*|\\s+(?<modifiers>[^%]+))?%%%", Pattern.CASE_INSENSITIVE);
		}
		catch (PatternSyntaxException e)
		{
			debug.HandleException(e);
			System.exit(1);
		}
		catch (IllegalArgumentException e)
		{
			debug.HandleException(e);
			System.exit(1);
		}

		matcher = pattern.matcher(rv);
		// Each marker is replaced once and the scan goes on after it, so a value that contains its
		// own marker is not filled again.
		StringBuffer sb = new StringBuffer();
		while (matcher.find())
		{
			// quoteReplacement stops $ and \ in the value from being read as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(ApplyVarModifiers(varValue, matcher.group("modifiers"))));
		}
		matcher.appendTail(sb);
		rv = sb.toString();

		return rv;
	}


	/**
	 * Returns the value unchanged for now; the modifiers are accepted but not used.
	 */
	public String ApplyVarModifiers(String value, String modifiers)
	{
		String rv = value;

		return rv;
	}


	public String FillRecursiveTemplateLoads(String template, HashMap<String, String> vars) throws Exception
	{
		Pattern pattern = null;
		Matcher matcher = null;
		String rv = template;

		try
		{
			// Matches include markers like <!-- @include dir/file.html -->; the name may hold only
			// word characters, dots and slashes.
			pattern = Pattern.compile("<!--\\s*@include\\s+(?<name>[\\w\\./]+)\\s*-->", Pattern.CASE_INSENSITIVE);
		}
		catch (PatternSyntaxException e)
		{
			debug.HandleException(e);
			System.exit(1);
		}
		catch (IllegalArgumentException e)
		{
			debug.HandleException(e);
			System.exit(1);
		}

		matcher = pattern.matcher(rv);
		try
		{
			// Included files are loaded recursively; LoadTemplate refuses a file that includes
			// itself.
			while (matcher.find())
			{
				String name = matcher.group("name");
				rv = matcher.replaceFirst(Matcher.quoteReplacement("\n"
					+ "<!-- Begin recursive template load: " + name + " -->\n"
					+ LoadTemplate(matcher.group("name"), vars) + "\n"
					+ "<!-- Ennd recursive template load: " + name + " -->"));
				matcher = pattern.matcher(rv);
			}
		}
		catch (Exception e)
		{
			// An include that fails to load fails the whole page
			debug.HandleException(e);
			throw e;
		}

		return rv;
	}

	public String ProcessCSSVariables(String template)
	{
		// Splits the text at the first @BEGIN-VARS and the last @END-VARS, because the greedy
		// groups match that way; text without both markers is returned unchanged.
		Matcher matcher = Pattern.compile("^(?<bodyBefore>.*)@BEGIN-VARS(?<vars>.+)@END-VARS(?<bodyAfter>.*)$", Pattern.DOTALL).matcher(template);
		if (! matcher.matches())
			return template;

		String modifiers = matcher.group("vars");
		String body = matcher.group("bodyBefore") + matcher.group("bodyAfter");

		// Each entry looks like key = "value", with no whitespace or quotes inside the value.
		matcher = Pattern.compile("(?<key>[^=\\s]+)\\s*=\\s*\"(?<value>[^\"\\s]*)\"").matcher(modifiers);
		while (matcher.find())
		{
			// A plain text replace, so $col also replaces the start of $color; declare longer keys
			// first.
			body = body.replace("$" + matcher.group("key"), matcher.group("value"));
		}

		return body;
	}
}
