/*
 * Provides a fixed table of the app's languages with native names, stored in three static vectors
 * that share an index and are kept aligned by addLanguage. findIndex maps a language and country
 * code to a row, falling back to English.
 */
package com.selvalix.android.flapps.common;

import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * List of languages, names are returned in their native names.
 * 
 *
 */
public class LanguageList extends ArrayAdapter {
    
    private static Vector<String> names = new Vector<String>();
    private static Vector<String> codes = new Vector<String>();
    private static Vector<String> countries = new Vector<String>();
    
    private static LanguageList instance = null;
    
    private static void addLanguage(String name, String code, String country) {
    	names.add(name);
    	codes.add(code);
    	countries.add(country);
    }
	
    static {
    	addLanguage("Bahasa Indonesia", "in", "ID");
    	addLanguage("Česky", "cs", "");
    	addLanguage("Deutsch", "de", "");
    	addLanguage("English", "en", "");
    	addLanguage("Español", "es", "");
    	addLanguage("Français", "fr", "");
    	addLanguage("Italiano", "it", "");
    	addLanguage("Polski", "pl", "");
    	addLanguage("Português (Brasil)", "pt", "BR");
    	addLanguage("Română", "ro", "");
    	addLanguage("Sloven\u010Dina", "sk", "");
    	addLanguage("Svenska", "sv", "");
    	addLanguage("Tiếng việt", "vi", "");
    	addLanguage("Türkçe", "tr", "");
    	addLanguage("Русский", "ru", "");
    	addLanguage("українська мова", "uk", "");
    	addLanguage("한국어 (Korean)", "ko", "");
    	addLanguage("日本語 (Japanese)", "ja", "");
    	addLanguage("فارسی (Farsi)", "fa", "");
    }
    
    public static String getName(int index) {
    	return names.get(index);
    }
    
    public static int findIndex(String languageCode, String countryCode) {
    	if (languageCode == null) {
    		languageCode = "en";
    	}
    	
    	if (countryCode == null) {
    		countryCode = "";
    	}
    	
    	// Returns the first row whose code matches and whose country is empty, equals the one
    	// given, or was not given. For example, ("de", "AT") gives 2, while ("pt", "PT") misses
    	// the "BR" row and falls back to English, 3.
    	for (int i = 0; i < codes.size(); i++) {
    		if (codes.get(i).equals(languageCode)) {
    			String country = countries.get(i);
    			if (country.equals("") || countryCode.equals("") || country.equals(countryCode)) {
    				return i;
    			}
    		}
    	}
    	
    	// The recursion ends because "en" with an empty country always matches its row.
    	return findIndex("en", "");
    }

    protected LanguageList() {
		// Protected, with a null context and no layout; callers use the static methods.
		super(null, 0);
	}
}
