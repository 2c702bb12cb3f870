/*
 * Key-holder base of bill entities (engineering bill, fin card, interest detail, lease change
 * bill).
 */
package kd.fi.fa.business.constants;

public class FaBill extends FaBase {
}
