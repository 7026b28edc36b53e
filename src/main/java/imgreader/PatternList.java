/*
 * A list of name patterns, built from plain strings or from the comma-separated pattern that
 * Parameters returns for each Key.
 */
package imgreader;

import zaltetra.Key;
import zaltetra.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatternList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public PatternList() { }
	
	public PatternList(List<String> pattList) {
		addAll(pattList);
	}
	
	public PatternList(String pattern) {
		add(pattern);
	}
	
	public PatternList(Key... keys) {
		addPattern(keys);
	}

	public PatternList(Key key) {
		addPattern(key);
	}
	
	/**
	 * Each key's pattern is lower-cased and split on commas, so "a,B" adds "a" and "b". An empty
	 * pattern adds nothing.
	 */
	void addPattern(Key... keys){
		String pattern;
		for(Key key: keys) {
			pattern = Parameters.getPattern(key); 
			if( !pattern.isEmpty() )
				addAll(Arrays.asList(pattern.toLowerCase().split(",")));
		}
	}
	
	void addPattern(Key key){
		String pattern;
		pattern = Parameters.getPattern(key); 
		if( !pattern.isEmpty() )
			addAll(Arrays.asList(pattern.toLowerCase().split(",")));
	}
}
