/*
 * Lets Checks stand for checks.Preconditions wherever this alias is imported.
 */
package validation

typealias Checks = checks.Preconditions
