/*
 * Two outcomes: no SD card is available, or there is no error.
 */
package tv.cyrodex;

public enum ERROR {
	NO_SD_CARD, NO_ERROR
}
