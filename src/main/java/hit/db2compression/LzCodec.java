package hit.db2compression;

import hit.db2util.BitBuffer;

import java.io.ByteArrayOutputStream;

/**
 * LZSS codec over a sliding window of 2^offsetBits bytes. A match is written as an absolute window
 * position, not a distance. Position 0 is never used: it marks the end of the stream and serves as
 * the null tree link.
 */
public class LzCodec extends Codec
{
  private byte [] window = null;
  private TreeNode [] nodes = null;
  // number of bits for the offset, tells buffer size
  private int offsetBits;
  // number of bits for the match length
  private int lengthBits;
  // real maximum offset
  private int windowSize;
  // real maximum length
  private int maxLength;
  // minimum match length (can be smaller for better compression)
  private int minMatch;
  // longest LZSS match length
  private int maxMatch;
  // root cell of the binary tree (list)
  private int rootIndex;

  public LzCodec()
  {
    this(12, 4);
  }

  /**
   * With the default 12/4 bits: windowSize 4096, maxLength 16, minMatch (1+12+4)/9 = 1, maxMatch
   * 17, rootIndex 4096. offsetBits must stay below 31 so that 1 << offsetBits is a positive power
   * of two, which wrapIndex relies on.
   */
  public LzCodec(int oBits, int lBits)
  {
    offsetBits = oBits;
    lengthBits = lBits;

    windowSize = 1 << offsetBits;

    // default max. match length with 4 bit for storage
    maxLength = 1 << lengthBits;

    // minimum match length is bit size of a match divided by the 9 bits of a literal (ex. for 12/4 bit: 1)
    minMatch = (1 + offsetBits + lengthBits) / 9;

    // maximum LZSS match length
    maxMatch = maxLength + minMatch;

    // The root sits one past the last window position, which is why nodes has windowSize + 1
    // entries.
    rootIndex = windowSize;
  }

  /**
  * Local helper method to find the node with the longest match.<br>
  * The tree begins at the root node.
  * @param cursor the starting offset of the current byte.
  * @param lookup the offset where to store the found lookup position.
  * @return the length of the longest match.
  */
  private final int findLongestMatch(int cursor, int[] lookup)
  {
    //protect against first byte
    if (cursor == 0) return 0;
    // Searches the tree for the longest match with the bytes at cursor and inserts cursor as it
    // goes. Ties go to the node visited last. Position 0 is never inserted, because 0 stands for
    // no link.
    int longest = 0;
    int next = 0;
    // walk through binary tree from root node
    int node = nodes[rootIndex].right;
    while(true)
    {
      int diff = 0;
      int match = 0;
      // count the matching bytes up to the first difference
      for (; match < maxMatch; ++match) {
        // wrapIndex lets the comparison run past the end of the window into its start.
        diff = (window[wrapIndex(cursor+match)] - window[wrapIndex(node+match)]);
        if (diff != 0) break;
      }
      //remember longest and lookup address
      if (match >= longest) {
        lookup[0] = node;
        longest = match;
        // early break - no better match possible
        if (longest >= maxMatch)
        {
          // move current node to position of new node
          moveNode(node, cursor);
          // A full-length match has the same key as the new position, so the newer position
          // replaces the old node instead of being added beside it.
          return longest;
        }
      }
      //select next node for search
      if (diff >= 0)
      {
        next = nodes[node].right;
        // reached end of the branch? - insert the new node here
        if (next == 0)
        {
          nodes[node].right=cursor;
          break;
        }
      }
      else
      {
        // continue with left branch
        next=nodes[node].left;
        // reached end of the branch? - insert the new node here
        if (next == 0)
        {
          nodes[node].left = cursor;
          break;
        }
      }
      // select a valid, new node (right or left) for followup search
      node = next;
    }
    // link the inserted node to its parent
    if (next == 0)
    {
      // Every exit that reaches here has next 0. The new leaf's children are cleared because the
      // slot may still hold links from an earlier use.
      nodes[cursor].parent = node;
      nodes[cursor].right = 0;
      nodes[cursor].left = 0;
    }
    return longest;
  }

  /**
  * Compresses the specified data.
  * @param data the data to compress.
  * @param offset the position of the first byte.
  * @param length the number of bytes to compress.
  * @return the compressed data array
  */
  public synchronized byte [] compress(byte [] data, int offset, int length)
  {
    // This method is synchronized because window and nodes are reused instance state. Clearing the
    // window and starting at position 1 mirrors decompress, so both sides hold the same bytes at
    // the same positions. Empty input writes only the end marker.
    clearWindow();
    // Position 0 is skipped, since an offset of 0 is the end marker.
    int wCursor = 1;
    // load relevant data into working buffer
    int selected = offset;
    int inputEnd = offset + length;
    // The window holds up to maxMatch bytes of lookahead from wCursor; the rest is history.
    int inputLeft = Math.min(maxMatch, length);
    // Filling the initial sliding window
    for (int i=0; i < inputLeft; ++i)
      window[wCursor + i] = data[selected++];
    // Init binary tree
    initTree(wCursor);
    //Start byte-Analysation
    BitBuffer out = new BitBuffer();
    // longest length found
    int matchLen = 0;
    // current position of longest find in sliding window
    int[] lookup = new int[1];
    // inputLeft counts valid lookahead bytes. Once the input is used up, it drops by one per
    // shift, and the loop ends at 0.
    while (inputLeft > 0)
    {
      // clip the match to the remaining input
      if (matchLen > inputLeft) matchLen = inputLeft;
      // number of bytes to shift into the sliding window
      int shift = 1;
      // matchLen was first clipped to inputLeft, so a match never covers bytes past the end of the
      // input. It must exceed minMatch to be written as a match.
      if (matchLen <= minMatch)
      {
        //no match found
        //indicator (1); 8 bit sized non compressed data
        out.writeBits(1, 1);
        out.writeBits(8, window[wCursor]);
      }
      else
      {
        //codeunit offset and length
        out.writeBits(1, 0);
        out.writeBits(offsetBits, lookup[0]);
        // The length is stored as matchLen - 1 - minMatch, and decompress copies stored + minMatch
        // + 1 bytes. For 12/4, matchLen 17 stores 15, the top 4-bit value, and matchLen 2 stores
        // 0.
        out.writeBits(lengthBits, matchLen - 1 - minMatch);
        shift = matchLen;
      }
      //shift new datawindow in sliding window
      for (int i = 0; i < shift; ++i)
      {
        //delete oldest node
        removeNode(wrapIndex(wCursor + maxMatch));
        //load one byte from filebuffer
        if (selected < inputEnd) window[wrapIndex(wCursor + maxMatch)] = data[selected++];
        //if end reached - fake byte
        else --inputLeft;
        //move cursor
        wCursor = wrapIndex(wCursor+1);
        // Every position passed over is inserted so that later bytes can match it. Only the last
        // call's matchLen and lookup drive the next code. The position maxMatch ahead, the oldest
        // history byte, was removed from the tree before being overwritten, so no node keys on
        // replaced bytes.
        if (inputLeft > 0)
          //add node to get the longest match.
          matchLen = findLongestMatch(wCursor, lookup);
      }
    }
    // write end indicator
    out.writeBits(1, 0);
    // End marker: a match flag with offset 0, which no real match can produce. No length field
    // follows.
    out.writeBits(offsetBits, 0);
    // get the array from collected bits
    return out.toByteArray();
  }

  //*********************************************************************************************
  // Node management
  //*********************************************************************************************

  /**
  * Removes a node that has at most one child from the binary tree.<br>
  * The parent of the removed node gets relinked to the given child node.
  * @param indexToReplace the index of the node to remove.
  * @param indexReplace the index of the child node that takes its place.
  */
  private final void replaceNode(int indexToReplace, int indexReplace)
  {
    // make replacement node parent of replaced node
    nodes[indexReplace].parent = nodes[indexToReplace].parent;

    // parent of replaced node points to replacement node
    if (nodes[nodes[indexToReplace].parent].right == indexToReplace)
      nodes[nodes[indexToReplace].parent].right = indexReplace;
    else
      nodes[nodes[indexToReplace].parent].left = indexReplace;

    // detach replaced node
    nodes[indexToReplace].parent = 0;
  }

  /**
  * Removes a node from the tree and relinks the tree.<br>
  * If the node has only one child, that child is promoted into the vacated position.
  * @param deleteIndex the node position in tree to delete.
  */
  private final void removeNode(int deleteIndex)
  {
    // ignore nodes out of tree; position 0 is never in it, though moveNode and replaceNode may
    // leave a parent link there
    if (deleteIndex == 0 || nodes[deleteIndex].parent == 0) return;
    // if one leaf is free - fix parent relation
    if (nodes[deleteIndex].right == 0)
      replaceNode(deleteIndex, nodes[deleteIndex].left);
    else if (nodes[deleteIndex].left == 0)
      replaceNode(deleteIndex, nodes[deleteIndex].right);
    // no free leafes, fix more complicated by using the closest smaller node
    else
    {
      // get the closest junior
      int substitute = findMinNode(deleteIndex);
      // remove substitute to simplefy delete
      removeNode(substitute);
      // exchange nodes
      moveNode(deleteIndex, substitute);
    }
  }

  /**
  * Decompresses the specified data.
  * @param data the data to decompress.
  * @param offset the position of the first byte.
  * @param length the number of bytes to decompress.
  * @return the decompressed data array
  */
  public synchronized byte [] decompress(byte [] data, int offset, int length)
  {
    // Starts from the same cleared window at position 1 as compress. A 0 flag followed by offset 0
    // ends the stream. Matches are copied one byte at a time, so a copy may read bytes it has just
    // written.
    clearWindow();
    int wCursor = 1;
    // create a data buffer for decompression usage
    BitBuffer in = new BitBuffer(data, offset, length);
    // use iterative functions to build a result array
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    while (true)
    {
      // compressed data indicator: offset and length follow
      if (in.readBits(1) == 0)
      {
        // get important raw bits
        int pos = in.readBits(offsetBits);
        // check for end marker - offset = zero
        if (pos == 0) break;
        int len = in.readBits(lengthBits) + minMatch;
        // i <= len copies len + 1 bytes, matching the minus one in compress.
        for (int i = 0; i <= len; ++i)
        {
          this.window[wCursor] = this.window[wrapIndex(pos + i)];
          result.write(this.window[wCursor]);
          // shift new datawindow into sliding window
          wCursor = wrapIndex(wCursor + 1);
        }
      }
      // uncompressed data indicator = 1 byte
      else
      {
        //get uncompressed byte
        int nextRawByte = in.readBits(8);
        //Gather data
        this.window[wCursor] = (byte) nextRawByte;
        result.write(nextRawByte);
        //shift new datawindow into sliding window
        wCursor = wrapIndex(wCursor + 1);
      }
    }
    return result.toByteArray();
  }

  /**
  * Helper method to find the closest smaller node of an other node.<br>
  * The method walks to the rightmost node of the left subtree of the specified node.
  * @param node the node from where to start the search.
  * @return the index of the found node.
  */
  private final int findMinNode(int node)
  {
    // Returns the rightmost node of the left subtree, the next smaller key. It is only called for
    // nodes that have a left child.
    int result = nodes[node].left;
    while (nodes[result].right != 0) result = nodes[result].right;
    return result;
  }

  //*********************************************************************************************
  // LZSS algorithm implementation
  //*********************************************************************************************

  /**
  * (Re-)Initializes the binary search tree.
  * @param position the position of the first byte.
  */
  private final void initTree(int position)
  {
    // check if delayed building of the arrays is needed
    if (nodes == null)
    {
      // make one more available than the sliding window can hold
      nodes = new TreeNode[windowSize + 1];
      // nodes and window are allocated on first use and then reused. Every call resets all links,
      // so no tree state carries over between calls.
      for (int i = 0; i < nodes.length; ++i)
        nodes[i] = new TreeNode();
    }
    // reuse existing arrays
    else
    {
      for (int i = 0; i < nodes.length; ++i)
      {
        TreeNode node = nodes[i];
        node.right = 0;
        node.left = 0;
        node.parent = 0;
      }
    }
    // initialize root node with the start position
    nodes[rootIndex].right = position;
    // The root holds the tree only through its right link.
    nodes[position].parent = rootIndex;
  }

  //*********************************************************************************************
  // Sliding window methods
  //*********************************************************************************************

  /**
  * Resets the sliding window buffer.<br>
  * Due to delay building of the window buffer this method creates an new array,
  * if none has been created or clears an existing one.
  */
  private final void clearWindow()
  {
    // check if delayed building of the window buffer is needed
    if (window == null)
      // create a new buffer if none exists
      window = new byte[windowSize];
    // check every cell
    for (int i = 0; i < window.length; ++i)
      // clear with zero
      window[i] = 0;
  }

  /**
  * Helper method to avoid exceeding the array boundaries of the sliding window.<br>
  * If the index to check reads more cells than the end marks, this method corrects the value
  * to index values inside the array range. Negativ index values will be wrapped relative
  * to the end of the array.
  * @param index the index value to check.
  * @return the correct index value based on the array length.
  */
  private final int wrapIndex(int index)
  {
    // Masking equals modulo only because windowSize is a power of two; for example, -1 gives
    // windowSize - 1.
    return index & (windowSize - 1);
  }

  //*********************************************************************************************
  // Helper methods
  //*********************************************************************************************

  /**
  * Replaces a node in the binary tree with another node.<br>
  * The relationship between parent and both children will be preserved.
  * @param oldNode the index of the node in tree to replace.
  * @param newNode the index of the node to put in tree.
  */
  private final void moveNode(int oldNode, int newNode)
  {
    // newNode takes over oldNode's parent link and both children. oldNode keeps stale child links,
    // but its parent becomes 0, which removeNode reads as not in the tree.
    TreeNode triple_match = nodes[oldNode];
    TreeNode triple_root = nodes[newNode];
    int parent = triple_match.parent;
    // Fix parent: if match is the left side => change root to left side
    if (nodes[parent].left == oldNode)
      nodes[parent].left = newNode;
    // Fix parent: if match is the right side => change root to right side
    else nodes[parent].right = newNode;
    // copy parent from match to root
    triple_root.parent = triple_match.parent;
    // children of matches get new parent root
    triple_root.left = triple_match.left;
    triple_root.right = triple_match.right;
    // A missing child is index 0, so these writes may land on nodes[0], which is never inserted as
    // a tree node.
    nodes[triple_root.left].parent = newNode;
    nodes[triple_root.right].parent = newNode;
    // match not is no more in tree - cleanup children relation
    triple_match.parent = 0;
  }
}
