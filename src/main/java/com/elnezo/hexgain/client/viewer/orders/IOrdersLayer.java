/*
 * Contract for redrawing one piece's orders and for removing every drawn order.
 */
package com.elnezo.hexgain.client.viewer.orders;

public interface IOrdersLayer {
    void updatePieceOrders(int uid, boolean isSelected);

    void clearAll();
}
