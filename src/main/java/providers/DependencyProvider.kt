/*
 * Gives e7.Provider the local name DependencyProvider; both names denote one type.
 */
package providers

typealias DependencyProvider = e7.Provider
