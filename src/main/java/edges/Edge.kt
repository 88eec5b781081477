/*
 * Holds the node callback an edge delivers to, which is null until assigned.
 */
package edges

import imaging.NodeCallback

/** Edge into a capture node; what comes along it goes to [consumer]. */
class Edge {
    var consumer: NodeCallback? = null
}
