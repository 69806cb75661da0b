// Stand-in for q.rorbin:VerticalTabLayout 1.2.x (jcenter, not served here): adapter.TabAdapter, under the
// name the app calls it by. a() = getCount, a(int) = getBadge, b(int) = getIcon, c(int) = getTitle,
// d(int) = getBackground (-1: none).
package q.rorbin.verticaltablayout.a;

public interface a_2 {
    int a();

    q.rorbin.verticaltablayout.c.a_2.a_3 a(int position);

    q.rorbin.verticaltablayout.c.a_2.b_2 b(int position);

    q.rorbin.verticaltablayout.c.a_2.c_2 c(int position);

    int d(int position);
}
