# Stand-in for the host IDE's debugger helpers inside the kernel, written from this project's calls:
# the table commands and the variable properties the IDE asks of a DataFrame. Each prints its answer.
import json
import sys


def _value(expression, frame):
    return eval(expression, frame.f_globals)


def table_command(expression, command, start=None, end=None):
    df = _value(expression, sys._getframe(1))
    if command == 'DF_INFO':
        print(json.dumps({'rows': int(df.shape[0]), 'columns': [str(c) for c in df.columns],
                          'dtypes': [str(t) for t in df.dtypes]}))
    elif command == 'SLICE':
        print(df.iloc[start:end].to_html(na_rep='NaN'))
    else:
        raise ValueError('unknown table command: %s' % command)


def get_variable(expression):
    """One line per property: name, type and value, separated by tabs."""
    value = _value(expression, sys._getframe(1))
    props = {'shape': repr(getattr(value, 'shape', None))}
    if hasattr(value, 'dtypes'):
        props['columns'] = repr([str(c) for c in value.columns])
        props['dtypes'] = repr(list(zip([str(c) for c in value.columns], value.dtypes)))
    for name, text in props.items():
        print('%s\t%s\t%s' % (name, 'str', text.replace('\n', ' ')))
