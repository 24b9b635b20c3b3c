/*
 * Binary tree cell holding left, right and parent indexes; 0 means no link.
 */
package hit.db2compression;

class TreeNode {
  int left, right, parent;
  public TreeNode() {
    left = right = parent = 0;
  }
}
