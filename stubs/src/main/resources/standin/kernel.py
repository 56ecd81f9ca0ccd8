# Stand-in kernel driver: runs cells of one notebook in one persistent namespace. Reads one JSON request a line
# ({"code": ...}) and writes one JSON reply a line: stdout, stderr, the last expression's repr and HTML, the error
# and the globals with their types.
import ast, contextlib, io, json, sys, traceback

namespace = {"__name__": "__main__"}
channel = sys.stdout
for line in sys.stdin:
    code = json.loads(line)["code"]
    out, err, reply = io.StringIO(), io.StringIO(), {}
    try:
        with contextlib.redirect_stdout(out), contextlib.redirect_stderr(err):
            tree = ast.parse(code, "<cell>", "exec")
            last = ast.Expression(tree.body.pop().value) if tree.body and isinstance(tree.body[-1], ast.Expr) else None
            exec(compile(tree, "<cell>", "exec"), namespace)
            value = eval(compile(last, "<cell>", "eval"), namespace) if last else None
            if value is not None:
                reply["result"] = repr(value)
                html = getattr(value, "_repr_html_", None)
                if callable(html):
                    reply["html"] = html()
    except BaseException as e:
        reply["error"] = {"ename": type(e).__name__, "evalue": str(e),
                          "traceback": traceback.format_exception(type(e), e, e.__traceback__)}
    reply["stdout"], reply["stderr"] = out.getvalue(), err.getvalue()
    reply["globals"] = [{"name": k, "type": type(v).__name__, "module": type(v).__module__}
                        for k, v in list(namespace.items()) if not k.startswith("_")]
    channel.write(json.dumps(reply) + "\n")
    channel.flush()
