/*
 * Sets the new values on a card that a card DAO copies or restores; the card keeps its id.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

@FunctionalInterface
public interface IBizSetCardDataHandler {

    void handle(DynamicObject card);
}
