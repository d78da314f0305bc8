/*
 * Declares VideoSettings, an empty class with no fields or methods.
 */
package tv.cyrodex;

public class VideoSettings
{
}
