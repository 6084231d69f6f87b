package kd.fi.er.business.trip.supplier;

/**
 * Travel suppliers, by the name their records and checking bills carry.
 */
public enum Supplier {
    DIDI,
    CHAILVYIHAO
}
