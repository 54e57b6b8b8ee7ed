/*
 * Holds constant product, version and last-change strings; running main prints only the version
 * number.
 */
package ch.bridalin.converter.admin;

public abstract class Version {

	public static final String Product = "bridalin converter";
	public static final String Number = "1.4.0";
	public static final String LastChange = "10.10.2016";

	public static void main(String[] args) {
		System.out.println(Number);
	}
}
