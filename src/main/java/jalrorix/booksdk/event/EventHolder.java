/*
 * Declares an empty class with no fields or methods.
 */
package jalrorix.booksdk.event;

public class EventHolder {
}
