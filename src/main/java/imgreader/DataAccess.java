/*
 * Bundles a path, a name pattern and an optional extension filter, and derives the title as the
 * last name element of the path. setPath keeps one step of history in oldpath and oldTitle.
 */
package imgreader;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DataAccess {
	private String path = "";
	private String oldpath = "";
	private String pattern = "";
	String title = "";
	String oldTitle = "";
	private FileNameExtensionFilter ext;	
	
	/**
	 * Copies the current path and title into the old fields before overwriting them, so a second
	 * call discards the earlier previous value.
	 */
	public void setPath(String path){
		this.oldpath = this.path;
		this.path = path;
		this.oldTitle = this.title;
		this.title = new File(path).getName();
	}
	
	public void setPattern(String pattern){
		this.pattern = pattern;
	}
	
	
	public DataAccess(String path, String pattern, FileNameExtensionFilter ext) {
		super();
		this.path = path;
		this.title = new File(path).getName();
		this.pattern = pattern;
		this.ext = ext;
	}
	
	public DataAccess(String path, String pattern) {
		this(path, pattern, null); 
	}
	
	public DataAccess(String path) {
		this(path, "");	
	}
	
	
	public String getPath(){
		return path;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getOldTitle(){
		return oldTitle;
	}
	
	public String getOldPath(){
		return oldpath;
	}
	
	public String getPattern(){
		return pattern;
	}
	
	public FileFilter getExtension(){
		return ext;
	}

	public void setFilter(FileNameExtensionFilter ext) {
		this.ext = ext;
	}
	
	/**
	 * Returns null, not an empty array, when no filter is set; FileImgReader then uses its default
	 * suffixes.
	 */
	public String[] getExtensions(){
		if(ext != null)
			return ext.getExtensions();
		else
			return null;
	}
}
