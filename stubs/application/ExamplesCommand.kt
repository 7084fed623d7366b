// Stand-in for the outside library's own `examples` command, which the GraphQL command list filters out.
package application

class ExamplesCommand
