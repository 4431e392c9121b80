package gmin.app.reservations.dds2.free;

/**
 * Adds or edits a separator row of the resource list (the heading of a group of resources): the
 * editor of ResourceEditAct_dds on a row whose separator column is 1 (a new row: extra "sep" true),
 * with its name, description and position.
 */
public class ResourceSeparatorAct extends ResourceEditAct_dds {
}
