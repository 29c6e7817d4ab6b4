/*
 * Empty package-private type that serves as the element type of NSShareACLBean's groups list.
 */
package norravio.android.sdk.model;

class GroupItemBean {
}
