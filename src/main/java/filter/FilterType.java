/*
 * The kinds of filter a reservation list can be narrowed by, one constant each.
 */
package filter;

/**
 * What a reservation list is filtered by: a customer, a service, a service group, an employee or
 * a search text.
 */
public enum FilterType {
    BY_USER,
    BY_SERVICE,
    BY_GROUP,
    BY_EMPLOYEE,
    BY_TEXT
}
