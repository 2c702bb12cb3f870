/*
 * Root of the key-holder classes for base data entities; FaBill and FaBiz extend it.
 */
package kd.fi.fa.business.constants;

public class FaBase {
}
