9RZ>0
1
8MS=MS+1
6/start.s
a
