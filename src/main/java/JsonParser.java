/*
 * Parses a small subset of JSON into Hashtable and Vector trees. parseObject strips the braces,
 * cuts the body at top-level commas and each pair at its top-level colon, then recurses for values
 * opening with a brace or bracket; any other value stays a string with one pair of surrounding
 * quotes removed. split and splitsAt share one rule: a delimiter counts only outside quotes and
 * outside nested braces or brackets.
 */
import java.util.Hashtable;
import java.util.Vector;

public class JsonParser
{
	public Hashtable parseObject(String json)
	{
		Hashtable result = new Hashtable();
		json = json.trim();
		if (!json.startsWith("{") || !json.endsWith("}"))
			throw JsonParser.<RuntimeException>sneakyThrow(new Exception("Invalid JSON format"));
		
		json = json.substring(1, json.length() - 1).trim();
		
		String[] pairs = this.split(json, ',');
		
		for (int i = 0; i < pairs.length; i++)
		{
			String[] keyValue = this.split(pairs[i], ':');
			// A pair that does not split into exactly two pieces, such as the single empty piece
			// left by "{}", is skipped without error, so the result can be empty.
			if (keyValue.length == 2)
			{
				String key = this.unquote(keyValue[0].trim());
				String value = keyValue[1].trim();
				
				if (value.startsWith("{")) {
					result.put(key, parseObject(value));
				} else if (value.startsWith("[")) {
					result.put(key, parseArray(value));
				} else {
					// Numbers and literals stay strings here, so 5 is stored as "5".
					result.put(key, unquote(value));
				}
			}
		}
		return result;
	}
	public Vector parseArray(String json)
	{
		Vector result = new Vector();
		json = json.trim();
		if (!json.startsWith("[") || !json.endsWith("]")) {
			throw JsonParser.<RuntimeException>sneakyThrow(new Exception("Invalid JSONArray format"));
		}
		json = json.substring(1, json.length() - 1).trim();
		// Without this check "[]" would yield one empty-string element, because split returns at
		// least one piece.
		if (json.length() == 0)
			return result;
		
		String[] elements = this.split(json, ',');
			
		for (int i = 0; i < elements.length; i++) {
			// Elements are only unquoted, never parsed, so an object or array inside an array
			// stays as raw text.
			result.addElement(unquote(elements[i].trim()));
			}
		return result;
	}
	private String[] split(String str, char delimiter)
	{
		// Starting at 1 gives n+1 pieces for n delimiters, so "a,,b" yields "a", "", "b" and empty
		// input yields one empty string. A delimiter inside quotes or brackets does not split.
		int count = 1;
		
		for (int i = 0; i < str.length(); i++) {
			if (this.splitsAt(str, i, delimiter)) {
				count++;
			}
		}
			String[] result = new String[count];
			int start = 0;
			int index = 0;
				
			for (int i = 0; i < str.length(); i++)
			{
				if (this.splitsAt(str, i, delimiter))
				{
					result[index] = str.substring(start, i);
					start = i + 1;
					index++;
				}
			}
			result[index] = str.substring(start);
				return result;
			}
	
	private boolean splitsAt(String str, int at, char delimiter)
	{
		if (str.charAt(at) != delimiter)
			return false;
		// The whole prefix is rescanned on each call; for "{a:1},b" at index 5 the closing brace
		// brings depth back to 0, so that comma splits.
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < at; i++)
		{
			char c = str.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && (c == '{' || c == '['))
				depth++;
			else if (!quoted && (c == '}' || c == ']'))
				depth--;
		}
		return depth == 0 && !quoted;
	}
	
	private String unquote(String s)
	{
		if (s.startsWith("\"") && s.endsWith("\""))
		{
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
