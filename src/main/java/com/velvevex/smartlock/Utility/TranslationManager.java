/*
 * Loads translations.json from the app assets into a lazily created singleton and returns words
 * for the currently selected language. The file is expected to hold a "version" value and a
 * "translations" array whose entries carry a "name" and a "words" object mapping keys to text.
 * Globals.APP_CONTEXT must be set before the first getInstance call, since the constructor reads
 * the asset through it. Lookups fall back to "NO-TRANSLATION" or an empty string instead of
 * throwing.
 */
package com.velvevex.smartlock.Utility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

public class TranslationManager
{

	private static volatile TranslationManager	instance;

	JSONObject									Json;
	private String								Raw;
	private int									SelectedIndex	= 0;
	
	private void read()
	{
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;

		try
		{
			is = Globals.APP_CONTEXT.getResources().getAssets().open("translations.json", Context.MODE_WORLD_READABLE);
			isr = new InputStreamReader(is);
			reader = new BufferedReader(isr);

			String line;

			// Lines are joined without separators; JSON treats newlines as whitespace, so parsing
			// is unaffected.
			while((line = reader.readLine()) != null)
				sb.append(line);
			
			parseJson(sb.toString());

			
		} catch(Exception e)
		{
			e.getMessage();
			DebugUtility.log(e.getMessage().toString());
		} finally
		{
			try
			{
				if(isr != null)
					isr.close();
				if(is != null)
					is.close();
				if(reader != null)
					reader.close();
			} catch(Exception e)
			{
				e.getMessage();
			}
		}

	}

	private void parseJson(String source)
	{
		try
		{
			// Raw and Json are assigned before the structure checks, so Json stays non-null even
			// when those checks throw.
			Raw = source;
			Json = new JSONObject(source);
			// These getString calls only check that the keys exist; a missing one throws
			// JSONException, which is logged below.
			Json.getString("version");
			JSONArray jsLanguages = Json.getJSONArray("translations");
			for(int i = 0; i < jsLanguages.length(); i++)
			{
				JSONObject jsLanguage = jsLanguages.getJSONObject(i);
				JSONObject jsWords = jsLanguage.getJSONObject("words");
				Iterator x = jsWords.keys();

				while(x.hasNext())
				{
					String key = (String) x.next();
					jsWords.getString(key);
				}
			}
		} catch(JSONException e)
		{
			DebugUtility.log("translations parseJson ERROR:" + e.getMessage().toString());
		}
	}

	private TranslationManager()
	{
		read();
	}

	public static TranslationManager getInstance()
	{
		if(instance == null)
		{
			instance = new TranslationManager();
		}
		return instance;
	}

	/**
	 * No range check: with two languages, selectLanguage(5) makes every later getWord call fall
	 * back to "NO-TRANSLATION".
	 */
	public void selectLanguage(int index)
	{
		SelectedIndex = index;
	}

	public String getWord(String key)
	{
		try
		{
			// Json is still null only if no earlier read got as far as parsing the text, so this
			// retries loading the asset.
			if(Json == null)
				read();
			JSONArray jsLanguages = Json.getJSONArray("translations");
			JSONObject jsLanguage = jsLanguages.getJSONObject(SelectedIndex);
			JSONObject jsWords = jsLanguage.getJSONObject("words");
			Iterator x = jsWords.keys();

			// Linear scan of the keys; a key that is not present ends the loop and falls through
			// to the fallback.
			while(x.hasNext())
			{
				String nextKey = (String) x.next();

				if(nextKey.equals(key))
					return jsWords.getString(key);
			}

		} catch(JSONException e)
		{
			DebugUtility.log("translations parseJson ERROR:" + e.getMessage().toString());
		} catch(Exception e)
		{
			DebugUtility.log("translations parseJson e ERROR:" + e.getMessage().toString());
		}
		return "NO-TRANSLATION";
	}

	public int getLanguageCount()
	{
		try
		{
			JSONArray jsLanguages = Json.getJSONArray("translations");

			return jsLanguages.length();
		} catch(JSONException e)
		{
			DebugUtility.log("translations parseJson ERROR:" + e.getMessage().toString());
		}
		return 0;
	}

	/**
	 * Returns an empty string when the language index is out of range or the entry has no name.
	 */
	public String getLanguageName(int languageIndex)
	{
		try
		{
			JSONArray jsLanguages = Json.getJSONArray("translations");
			JSONObject jsLanguage = jsLanguages.getJSONObject(languageIndex);

			return jsLanguage.getString("name");
		} catch(JSONException e)
		{
			DebugUtility.log("translations parseJson ERROR:" + e.getMessage().toString());
		}
		return "";
	}

}
