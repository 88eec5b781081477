/*
 * Gives support.Supplier, an interface with a single get method, the name InstanceSupplier.
 */
package provision

typealias InstanceSupplier = support.Supplier
