package com.bradetec.sdf;

/**
 * Versioning constants.
 */
public final class Version
{
    /** Major version number */
    final static short MAJOR_VERSION = 7;
    
    /** Minor version number */
    final static byte MINOR_VERSION = 6;

    /** Point version number */
    final static byte POINT_VERSION = 0;

    /** Build number */
    final static int   BUILD_NUMBER = 271;

    /** Product name */
    final static String PRODUCT_NAME = "SDF";

    /** Release name */
    static String RELEASE_NAME = "" + MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;

    
    /**
     * Prints out the version components.
     * 
     * @param args command line arguments
     */
    public static void main(String[] args)
    {
        // print out major and minor version components
        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        // MINOR_VERSION and POINT_VERSION print together on one line as "6.0".
        System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
        System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
    }

    
    /**
     * Returns the verbose text description of the version with the first token of the string being 
     * the release name and the second token being the build number.
     * @return verbose text description of the version 
     */
    public static String getVersionText()
    {
        // With the constants above this gives "Release 7.6.0 Build Number 271".
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;           
    }
    
    /**
     * Return the major version of this SDF. 
     * @return major version
     */
    public static int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    /**
     * Return the minor version of this SDF. 
     * @return minor version
     */
    public static int getMinorVersion()
    {
        return MINOR_VERSION;
    }
    
    /**
     * Return the point version of this SDF. 
     * @return point version
     */
    public static String getPointVersion()
    {
        // The point version is returned as text, unlike the major and minor getters, for example
        // "0".
        return Integer.toString(POINT_VERSION);
    }

    /**
     * Return the build number as part of this component version.
     * @return build number
     */
    public static int getBuildNumber()
    {
        return BUILD_NUMBER;
    }
    

    /**
     * Return the product name of this component.
     * @return product name
     */
    public static String getProductName()
    {
        return PRODUCT_NAME; 
    }    
}
