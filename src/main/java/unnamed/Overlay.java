/*
 * Final subclass of Config that adds no members of its own.
 */
package unnamed;

public final class Overlay extends Config
{
}
