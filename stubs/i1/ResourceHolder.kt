// Stand-in for a library's resource holder under its short name; DispatchTask only checks its type.
package i1

class ResourceHolder
