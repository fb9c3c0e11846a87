package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class Templater
{
	Configuration config = null;
	Debug debug = null;
	Util util = null;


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
		// A missing resource gives a null stream, which reaches ReadInputStream and then close.
		InputStream stream = getClass().getResourceAsStream("/res/http/" + filename);
		String template = util.ReadInputStream(stream);
		stream.close();

		template = FillTemplateVars(template, vars);
		// Variables are filled before includes, so a variable's value may itself hold an include
		// marker that then gets loaded.
		template = FillRecursiveTemplateLoads(template, vars);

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

		return newTemplate.toString();
	}


	public String FillTemplateVar(String template, String varName, String varValue)
	{
		Pattern pattern = null;
		Matcher matcher = null;
		String rv = template;

		try
		{
			// Matches markers like %%%name%%% or %%%name mods%%%, with the name matched literally
			// and without regard to case; the text after the name, up to the closing %%%, goes to
			// the modifiers group.
			pattern = Pattern.compile("%%%(" + Pattern.quote(varName) + ")\\s*(\\s*|\\s*(?<modifiers>[^%]+))?%%%", Pattern.CASE_INSENSITIVE);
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
		// The matcher is rebuilt after each replacement because the old one still scans the old
		// string. If a value contains its own marker, this loop never ends.
		while (matcher.find())
		{
			// quoteReplacement stops $ and \ in the value from being read as group references.
			rv = matcher.replaceFirst(Matcher.quoteReplacement(ApplyVarModifiers(varValue, matcher.group("modifiers"))));
			matcher = pattern.matcher(rv);
		}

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


	public String FillRecursiveTemplateLoads(String template, HashMap<String, String> vars)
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
			// Included files are loaded recursively with no depth limit, so a file that includes
			// itself never stops.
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
			debug.HandleException(e);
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
