package providers

typealias DependencyProvider = e7.b_2
