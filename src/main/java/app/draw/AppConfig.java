/*
 * Declares an empty final class in app.draw, with no fields or methods.
 */
package app.draw;

public final class AppConfig
{
}
