/*
 * Orders DocItem objects by name ignoring case, treating any null argument as equal.
 */
package photo.pdf.maker.model

class DocNameComparator : Comparator<DocItem>
{
    override fun compare(o1: DocItem?, o2: DocItem?): Int {
        if (o1 != null && o2 != null) {
            return o1.name.compareTo(o2.name, true)
        } else {
            return 0
        }
    }
}
