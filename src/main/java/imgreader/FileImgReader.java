package imgreader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.lang3.StringUtils;

/**
 * Image opener which gets image files from a directory on disc.
 */
public class FileImgReader implements Reader {
	private int imgIdx = 0;
	private final boolean getByImage;
	private int crop;
	private String[] extensions;
	private String dir;
	private final List<String> pattIn = new ArrayList<String>();
	private final List<String> pattEx = new ArrayList<String>();
	private boolean isRGB = false;
	private File[] files = null;
	private ImagePlus image = null;
	
	/**
	 * Every pattern is lowercased because the filter compares against the lowercased file name. An
	 * empty single pattern is skipped, since contains("") would match every file.
	 */
	private FileImgReader(Builder builder) {
		dir = builder.dir;
		crop = builder.crop;
		String pattern = builder.pattern;
		if(!pattern.isEmpty())
			pattIn.add(pattern.toLowerCase());
		// The builder's list setters can store null, hence the checks.
		if(builder.pattIn != null)
			for(String p: builder.pattIn)
				pattIn.add(p.toLowerCase());
		if(builder.pattEx != null)
			for(String p: builder.pattEx)
				pattEx.add(p.toLowerCase());
		extensions = builder.extensions;
		getByImage = builder.getByImage;
	}
	
	public static class Builder {
		private final String dir;
		private final String pattern;
		private String[] extensions;
		private List<String> pattIn = new ArrayList<String>();
		private List<String> pattEx = new ArrayList<String>();
		private boolean getByImage = true;
		private int crop = 0;
		
		public Builder (DataAccess key) {
			this.dir = key.getPath();
			this.pattern = key.getPattern();
			this.extensions = key.getExtensions();
		}
		
		public Builder (String dir, String pattern, String[] extensions) {
			this.dir = dir;
			this.pattern = pattern;
			this.extensions = extensions;
		}
		
		public Builder (String dir, String pattern) {
			this(dir, pattern, null);
		}
		
		public Builder pattIn(List<String> pattIn) {
			this.pattIn = pattIn;
			return this;
		}
		
		public Builder pattIn(String pattIn) {
			this.pattIn.add(pattIn);
			return this;
		}
		
		public Builder pattEx(List<String> pattEx) {
			this.pattEx = pattEx;
			return this;
		}
		
		public Builder pattEx(String pattEx) {
			this.pattEx.add(pattEx);
			return this;
		}
		
		public Builder getByImage(boolean getByImage) {
			this.getByImage = getByImage;
			return this;
		}
		
		public Builder crop(int crop) {
			this.crop = crop;
			return this;
		}
		
		/**
		 * Returns the FileImgReader object after sets of optional parameters are done
		 * @return the configured reader
		 */
		public FileImgReader build() {
			return new FileImgReader(this);
		}
	}
	
	@Override
	public FileImgReader setCrop(int crop) {
		this.crop = crop;
		return this;
	}

	/**
	 * An empty list counts as a match, so having no include patterns accepts every name. The
	 * caller tests the exclude list for emptiness itself.
	 */
	private static boolean containsStr(String input, List<String> pattern) {
		boolean result = false;
		// return TRUE early when the list is empty, ie. only process exclude patterns
		if (!pattern.isEmpty()) {
			// return TRUE early on first match
			for (String pat : pattern ) {
				if (input.contains( pat )) { 
					result = true;
					break;
				}
			}
		} else {
			result = true;
		}
		return result;
	}
	
	// accepts image files matching the include/exclude patterns and the extensions
	DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
		@Override
		public boolean accept(Path entry) throws IOException {
			// Suffixes are plain endsWith tests on the lowercased name, without a dot. For
			// example, "A.TIF" becomes "a.tif" and matches "tif".
			String[] suffixes = (extensions != null) ? extensions : 
				(new String[] {"jpg","tif","tiff","png"});
			
			String filename = entry.getFileName().toString().toLowerCase(); 
			
			//return true if filename contains pattIn and not pattEx
			if ( containsStr(filename, pattIn) && (pattEx.isEmpty() || !containsStr(filename, pattEx)) ) {
				for (String suffix : suffixes) { 
					if(filename.endsWith(suffix))
						 return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Reads directory listing matching the extension
	 * @return array of Files matching the extension
	 */
	public File[] getDirList() {
		// On an IOException the files gathered so far are still returned, possibly none. The
		// result is never null.
		Path path = Paths.get(dir);
		List<File> files = new ArrayList<File>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, filter)) {
			for (Path entry: ds) {
				files.add(entry.toFile());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Case-insensitive name order defines what every imgIdx refers to.
		File[] result = files.toArray(new File[files.size()]);
		//sort alphabetically
		Arrays.sort(result, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
		return result;
	}
	
	
	/**
	 * Gets the parent directory name
	 * @param dir
	 * @return String Name of the parent directory
	 */
	private String getDirName(String dir){
		File path = new File(dir);
		// When dir points to a file, the name of its parent directory is used.
		File result = path.isFile() ? path.getParentFile() : path;
		return result.getName();
	}
	
	/**
	 * Returns the sorted index of the file with the filename
	 * @param fname
	 * @return int
	 */
	private int getImgIdx(String fname){
		// A null name keeps the current index. A name that is not found gives -1, which makes
		// getStack return null. Matching ignores extensions, so "a.png" finds "a.tif".
		int fileIdx = imgIdx;
		if(fname != null){
			fileIdx = -1;
			if(files == null)
				getFiles();
			if(files != null) {
				String fnameNoExt = FilenameUtils.removeExtension(fname);
				for (int idx = 0; idx < files.length; idx++){
					if(fnameNoExt.equals(FilenameUtils.removeExtension(files[idx].getName()) )){
						fileIdx = idx;
						break;
					}
				}
			}
		}
		return fileIdx;
	}

	/**
	 * Returns the sorted index of the file with the name containing fname
	 * @param fname
	 * @return int
	 */
	private int getImgIdxSubstr(String fname){
		// Returns the first file in sorted order whose extension-less name contains the given one.
		int fileIdx = imgIdx;
		if(fname != null){
			fileIdx = -1;
			if(files == null)
				getFiles();
			if(files != null) {
				String fnameNoExt = FilenameUtils.removeExtension(fname);
				for (int idx = 0; idx < files.length; idx++){
					if(FilenameUtils.removeExtension(files[idx].getName()).contains(fnameNoExt)){
						fileIdx = idx;
						break;
					}
				}
			}
		}
		return fileIdx;
	}
	
	/**
	 * Sets the files field according to path/pattern
	 */
	private void getFiles(){
		// The listing is cached. It is re-read only once the index has reached the end, and
		// replaced only if it grew, so new files in a growing directory are picked up.
		if(files == null)
			files = getDirList();
		else if(imgIdx == files.length){
			File[] filesNew = getDirList();
			if(files.length < filesNew.length)
				files = filesNew;
		}
		
	}
	
	/**
	 * Reads image and returns ImagePlus object.
	 * @return ImagePlus
	 */
	private ImagePlus getStack() {
		getFiles();

		String dirName = getDirName(dir);
		
		Opener opener = new Opener();
		ImageStack stack;
		ImagePlus img;
		
		// An index past the end, or -1 from a failed lookup, yields null.
		if(imgIdx < files.length && imgIdx > -1){
			String path = files[imgIdx].getPath();
			
			// Trims crop pixels from every edge. For example, 100x80 with crop 5 keeps a 90x70
			// region starting at (5,5).
			if(crop > 0){
				ImagePlus input = opener.openImage(path);
				input.setRoi(new Rectangle(crop,crop,input.getWidth()-2*crop,input.getHeight()-2*crop));
				img = input.crop();
			} else
				img = opener.openImage(path);
			
			stack = new ImageStack(img.getWidth(),img.getHeight());
			stack.addSlice(img.getProcessor());
			
			// Loads every file from imgIdx to the end into one stack named after the directory.
			// ImageStack needs each slice to match the first slice's size.
			if(!getByImage){
				for(int idx = imgIdx+1; idx < files.length; idx++){
					img = opener.openImage(files[idx].getPath());					
					stack.addSlice(img.getProcessor());
				}
				image = new ImagePlus(dirName, stack);
				ImageStack slices = image.getStack();
				// Slice labels are 1-based. imgIdx ends at files.length, which lets the next
				// getFiles re-list.
				for(int idx = 0, nFiles = files.length - imgIdx; idx < nFiles; idx++, imgIdx++){
					String fn = FilenameUtils.getBaseName(files[imgIdx].toString());
					slices.setSliceLabel(fn, idx+1);
				}
			} else { // get slice by slice
				String fn = FilenameUtils.getBaseName(files[imgIdx].toString());
				stack.setSliceLabel(fn, 1);
				image = new ImagePlus(fn, stack);
				// Advances so the next call returns the following file.
				imgIdx++;
			}		
			
		} else {
			image = null;
		}
		return image;
	}
	
	@Override
	/**
	 * Returns the next image according to path
	 * @return ImagePlus
	 */
	public ImagePlus getImage() {
		return getImage("");
	}
		
	@Override
	public ImagePlus getImage(String filename) {
		// A blank name continues from the current position.
		if(StringUtils.isNotBlank(filename))
			imgIdx = getImgIdx(filename);
		return getStack();
	}
	
	/**
	 * Returns next image containing filename substr
	 * @param filename
	 * @return ImagePlus
	 */
	public ImagePlus getImageSubstr(String filename){
		if(StringUtils.isNotBlank(filename))
			imgIdx = getImgIdxSubstr(filename);
		return getStack();
	}
		
	@Override
	public void setImageName(String filename, DataAccess channel){
		// Only moves the index; no image is loaded.
		if( !filename.isEmpty() )
			imgIdx = getImgIdx(filename);
	}
	
	@Override
	/**
	 * Returns the name of the directory
	 * @return String
	 */
	public String getSetName() { 
		File path = new File(dir);
		return path.getName();
	} 
	
	@Override
	public boolean isRGB(){
		return isRGB;
	}
	
	@Override
	/**
	 * Resets the image index
	 */
	public void reset(){
		// The cached file list is kept.
		imgIdx = 0;
	}
	
	@Override
	/**
	 * Returns the number of files within the directory
	 */
	public int getNImages() {
		// Lists the directory anew on each call, so the count can differ from the cached list.
		File[] files = getDirList();
		return files.length;		
	}

	@Override
	/**
	 * Sets a new index for slice iteration
	 */
	public void setIndex(int idx) {
		imgIdx = idx;
	}
}
