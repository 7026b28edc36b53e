package imgreader;

import ij.ImagePlus;

/**
 * General interface for all Readers
 *
 */
public interface Reader {
	/**
	 * Gets the next file of file structure of the readers
	 * @return ImagePlus
	 */
	ImagePlus getImage();

	/**
	 * Name of the image set; FileImgReader returns the directory name.
	 */
	String getSetName();

	/**
	 * Moves the file index to the image with the given name.
	 * @param filename - the image name to be looked for
	 * @param eKey - the DataAccess object
	 */
	void setImageName(String filename, DataAccess eKey);

	/**
	 * Whether the images read are RGB.
	 */
	boolean isRGB();

	/**
	 * Gets the image with the given name, or the next one if the name is blank.
	 * @param pattern - the image name
	 * @return ImagePlus
	 */
	ImagePlus getImage(String pattern);
	
	/**
	 * Sets the front end list to starting index.
	 */
	void reset();

	/**
	 * Gets the number of files in the folder
	 * @return the number of files in the folder
	 */
	int getNImages();

	/**
	 * Sets the index
	 * @param idx
	 */
	void setIndex(int idx);

	/**
	 * Crop is the margin in pixels removed from each edge. The reader is returned for chaining.
	 */
	Reader setCrop(int crop);
	
}
