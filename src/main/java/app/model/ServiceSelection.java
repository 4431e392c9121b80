/*
 * Mutable holder for one selected service: the id is fixed once it is built, while quantity and
 * price can change in place.
 */
package app.model;

/**
 * One entry of a reservation's service selection ("id:quantity:price"): the selected service, its
 * quantity and its price (-1 when no price was stored with it).
 */
public class ServiceSelection {

    private final long serviceId;
    private int quantity;
    /**
     * -1 marks a missing stored price, so a caller has to check for it before adding prices up.
     */
    private double price;

    public ServiceSelection(long serviceId, int quantity, double price) {
        this.serviceId = serviceId;
        this.quantity = quantity;
        this.price = price;
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
