/*
 * Key-holder base of business bills that act on cards (change, clear, dispatch, split).
 */
package kd.fi.fa.business.constants;

public class FaBiz extends FaBill {
}
